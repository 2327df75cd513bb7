/*
 * Shows the app, OS, SQLite and Google Play services versions plus license details as read-only
 * preferences, and drives the update check from the app-version row. Clicking that row opens the
 * store page when the Play Store installed the app, or otherwise starts UpdateService with a CHECK
 * action. The service's UPDATE_FOUND local broadcast reaches UpdateReceiver, which shows a
 * ConfirmDialog holding the broadcast extras. configureDialog reads VERSION for the message, and a
 * Yes in onDialogClosed starts a DOWNLOAD for the extra URI. The license summaries are built in
 * onCreatePreferences and rebuilt when LicenseManager calls onLicenseChanged.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import content.IntentFactory;
import data.AppDatabase;
import dialogs.ConfirmDialog;
import dialogs.DialogResultListener;
import dialogs.LicenseDialog;
import net.UpdateService;
import preference.BasePreferenceFragment;
import app.util.DialogHelper;
import app.util.LicenseManager;

public final class AboutFragment extends BasePreferenceFragment
		implements DialogResultListener, LicenseManager.LicenseListener {
	/**
	 * Registered only between onResume and onPause, so an update found while the screen is not
	 * resumed shows no dialog here.
	 */
	private final class UpdateReceiver extends BroadcastReceiver {
		public final IntentFilter updateFilter;

		public UpdateReceiver() {
			updateFilter = new IntentFilter("esale.intent.action.update.UPDATE_FOUND");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			String action = intent.getAction();

			// Drops any action the filter does not list, so the switch below only sees actions the
			// filter declares.
			if (!updateFilter.hasAction(action))
				return;

			switch (action) {
				case "esale.intent.action.update.UPDATE_FOUND": {
					// The 3 is only an initial capacity; putAll copies every extra of the
					// broadcast, whatever their count.
					Bundle extras = new Bundle(3);

					// The copied extras must carry VERSION and URI: configureDialog and
					// onDialogClosed read them back from the dialog under the
					// "dialog:update-found" tag.
					extras.putAll(intent.getExtras());

					ConfirmDialog dialog = new ConfirmDialog();

					dialog.setArguments(extras);
					// This tag is the key that routes the dialog to its branch in both
					// configureDialog and onDialogClosed.
					dialog.show(getChildFragmentManager(), "dialog:update-found");
				}
				break;
			}
		}
	}

	private LocalBroadcastManager broadcastManager;
	private LicenseManager licenseManager;
	private UpdateReceiver updateReceiver;
	private Preference appVersionPref;
	private Preference gmsVersionPref;
	private Preference licenseDevicePref;
	private Preference licenseNewsPref;
	private Preference licenseNumberPref;
	private Preference licenseTypePref;
	private Preference osVersionPref;
	private Preference sqliteVersionPref;
	private Preference whatsNewPref;

	public static void showWhatsNew(Context context) {
		String title = context.getString(R.string.about_whats_new_title);
		String message = context.getString(R.string.about_whats_new);

		DialogHelper.showMessage(context, title, message);
	}

	/**
	 * Reads the versionName of the Play services package, falling back to a "not installed" string
	 * when the package manager throws NameNotFoundException.
	 */
	private String getGmsVersion() {
		try {
			return getContext().getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
		}
		catch (PackageManager.NameNotFoundException exception) {
			return getString(R.string.about_gms_not_installed);
		}
	}

	private void showRegistrationDialog() {
		// The tag selects the registration branch of configureDialog, which sets its title and
		// makes it cancelable.
		new LicenseDialog().show(getChildFragmentManager(), "dialog:registration");
	}

	/**
	 * licenseManager is assigned before super.onCreate because onCreatePreferences reads it to
	 * fill the license summaries.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The listener added here is removed in onDestroy, and the receiver registered in onResume is
		// unregistered in onPause, so each pair must stay together.
		licenseManager = LicenseManager.getInstance();
		licenseManager.addListener(this);

		broadcastManager = LocalBroadcastManager.getInstance(getContext());
		updateReceiver = new UpdateReceiver();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		licenseManager.removeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		broadcastManager.unregisterReceiver(updateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		broadcastManager.registerReceiver(updateReceiver, updateReceiver.updateFilter);
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		// Disabled rows fall through to the default handling without running any action.
		if (!preference.isEnabled())
			return super.onPreferenceTreeClick(preference);

		switch (preference.getKey()) {
			case "about:app-version": {
				Context context = getContext();
				String packageName = context.getPackageName();
				PackageManager packageManager = context.getPackageManager();
				// The installer name can be null, for example for a sideloaded build; the equals
				// call on the literal then yields false and the update service path is taken.
				String installer = packageManager.getInstallerPackageName(packageName);

				/* Check if application was installed from Android market */
				if ("com.android.vending".equals(installer)) {
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

					final Intent intent = new Intent(Intent.ACTION_VIEW, uri)
							.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

					// The store link starts only when some activity can resolve it, so nothing
					// happens on devices without a matching handler.
					if (IntentFactory.isIntentAvailable(context, intent))
						startActivity(intent);
				}
				else {
					// SHOW_BETAS is always true here, so a manual check from this screen also asks
					// about beta builds.
					final Intent intent =
							new Intent("esale.intent.action.update.CHECK", null, getContext(), UpdateService.class)
									.putExtra("esale.intent.extra.SHOW_BETAS", true);

					context.startService(intent);
				}
			}
			return true;

			case "about:license-number":
				showRegistrationDialog();
				return true;

			case "about:whatsnew":
				showWhatsNew(getContext());
				return true;

			case "about:sqlite-version":
				showSqliteInfo();
				return true;

			default:
				return super.onPreferenceTreeClick(preference);
		}
	}

	@Override
	public void configureDialog(DialogFragment dialog) {
		switch (dialog.getTag()) {
			case "dialog:registration": {
				LicenseDialog configDialog = (LicenseDialog) dialog;
				configDialog.setTitle(R.string.title_registration);
				configDialog.setCancelable(true);
			}
			break;

			case "dialog:update-found": {
				// Reads the version the receiver copied from the broadcast extras; the message
				// resource gets it as its format argument.
				String remoteVersion = dialog.getArguments().getString("esale.intent.extra.VERSION");
				ConfirmDialog configDialog = (ConfirmDialog) dialog;
				configDialog.setTitle(R.string.title_update);
				configDialog.setMessage(R.string.message_app_update, remoteVersion);
				configDialog.setPositiveButton(R.string.button_yes);
				configDialog.setNegativeButton(R.string.button_no);
				configDialog.setCancelable(true);
				configDialog.setListener(this);
			}
			break;
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.preferences_about, rootKey);

		// Each key must exist in preferences_about, otherwise the setSummary calls below fail on a
		// null preference.
		appVersionPref = findPreference("about:app-version");
		osVersionPref = findPreference("about:os-version");
		sqliteVersionPref = findPreference("about:sqlite-version");
		gmsVersionPref = findPreference("about:gms-version");
		licenseNumberPref = findPreference("about:license-number");
		licenseDevicePref = findPreference("about:license-device");
		licenseTypePref = findPreference("about:license-type");
		whatsNewPref = findPreference("about:whatsnew");
		licenseNewsPref = findPreference("about:license-news");

		// The version summary is a fixed literal, not read from the package manager.
		appVersionPref.setSummary("3.3.6");
		// Combines the release name and API level, e.g. "13 (33)".
		osVersionPref.setSummary(Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
		sqliteVersionPref.setSummary(AppDatabase.getSqliteVersion());
		gmsVersionPref.setSummary(getGmsVersion());

		LicenseManager.LicenseInfo info = licenseManager.getLicenseInfo();

		// Without license info, the number and device rows keep the summaries from the XML
		// resource.
		if (info != null) {
			licenseNumberPref.setSummary(info.formatted);
			licenseDevicePref.setSummary(LicenseManager.getStorageLabel(getResources(), info.type));
		}

		// The summary is the type name, the raw flag value in parentheses, the literal suffix,
		// then the code of each feature held followed by ", ", so a trailing separator remains
		// after the last code.
		String licenseTypeName = LicenseManager.getTypeName(licenseManager.getLicenseType()) + " ("
				+ licenseManager.getFlags() + ")" + " = BAZA+";
		for (int feature : LicenseManager.FLAG_VALUES)
			if (licenseManager.hasFeature(feature))
				licenseTypeName += LicenseManager.getFeatureCode(feature) + ", ";

		licenseTypePref.setSummary(licenseTypeName);
		// The news row shows one of two prefixes depending on whether the license is active, each
		// followed by the expiry string.
		licenseNewsPref
				.setSummary(LicenseManager.isActive() ? "Tak do " + licenseManager.getExpiryString() : " Nie od "
						+ licenseManager.getExpiryString());
	}

	@Override
	public void onLicenseChanged(int version, int type, long flags, int expiry) {
		// Built from the callback's type and flags rather than from the manager, then a second
		// line with the active state and expiry is added to the same license-type row.
		String licenseTypeName = LicenseManager.getTypeName(type) + " (" + flags + ")" + " = BAZA+";
		for (int feature : LicenseManager.FLAG_VALUES)
			if (LicenseManager.hasFlag(flags, feature))
				licenseTypeName += LicenseManager.getFeatureCode(feature) + ", ";
		licenseTypeName += "\n" + "NOWOŚCI : "
				+ (LicenseManager.isActive() ? " Tak do " : " Nie od ") + licenseManager.getExpiryString();

		licenseTypePref.setSummary(licenseTypeName);

		String title = "";
		String message = getString(R.string.toast_license_registered);

		// Shown with an empty title after every license change this listener receives.
		DialogHelper.showMessage(getContext(), title, message);
	}

	@Override
	public void onListItemClick(DialogFragment fragment, AdapterView<?> parent, View view, int option, long id) {}

	@Override
	public void onDialogClosed(DialogFragment dialog, int button) {
		switch (dialog.getTag()) {
			case "dialog:update-found": {
				// Only the positive button starts a download; any other button or a cancel just
				// dismisses.
				if (button == DialogInterface.BUTTON_POSITIVE) {
					Uri remoteUri = dialog.getArguments().getParcelable("esale.intent.extra.URI");

					dialog.dismiss();

					// The remote URI is passed as the intent data, so UpdateService receives it
					// through getData rather than as an extra.
					final Intent intent =
							new Intent("esale.intent.action.update.DOWNLOAD", remoteUri, getContext(),
									UpdateService.class);

					getContext().startService(intent);
				}
				else
					dialog.dismiss();
			}
			break;
		}
	}

	void showSqliteInfo() {}
}
