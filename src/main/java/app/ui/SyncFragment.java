/*
 * Lets the user pick an exchange action and data type and starts a sync through ExchangeService
 * after a chain of pre-flight checks. startSync sets the static starting flag and calls
 * validateAndStart, which first clears syncAllowed and sets it back to true only after
 * startExchange was reached. Any failed check shows a Snackbar and returns early, leaving
 * syncAllowed false; in autoRun mode startSync then still adds the headless
 * ExchangeServiceFragment. On a metered network the start is deferred to a confirm dialog, and its
 * Yes answer calls startExchange from onDialogClosed. configureDataTypes keeps the data-type list
 * consistent with the chosen action, both on view restore and on every action change.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import java.io.File;

import content.IntentFactory;
import content.ProfileConfig;
import data.AppDatabase;
import dialogs.ConfirmDialog;
import dialogs.DialogResultListener;
import files.CompanyNames;
import net.NetworkUtil;
import net.solsalio.ExchangeClient;
import net.solsalio.ExchangeService;
import net.solsalio.ExchangeServiceFragment;

import preference.BasePreferenceFragment;
import preference.IntegerListPreference;
import preference.StringPreference;
import app.util.Analytics;
import app.util.LicenseManager;

public final class SyncFragment extends BasePreferenceFragment
		implements DialogResultListener, Preference.OnPreferenceChangeListener {
	/** Set while a sync start is being processed */
	private static boolean starting;
	/** Cleared while validating and left cleared when the sync was rejected */
	public static boolean syncAllowed = true;

	/**
	 * Static, so the result of the last validation is shared by every instance and by outside
	 * callers.
	 */
	public static boolean isSyncAllowed() {
		return syncAllowed;
	}

	public static boolean setSyncAllowed(boolean allowed) {
		syncAllowed = allowed;
		return allowed;
	}

	private AppDatabase database;
	private StringPreference passwordPref;
	private StringPreference classPref;
	private StringPreference tracePref;
	private IntegerListPreference dataTypePref;
	private IntegerListPreference actionTypePref;

	public boolean
			autoRun = false,
			pending = false,
			powerSaving = false;

	/**
	 * Reuses the fragment tagged "fragment:exchange-service" if present and returns without
	 * starting anything while it reports a running exchange; a new one is added with commitNow so
	 * it is attached before the service is started.
	 */
	private void startExchange(int actionType, int dataType, String trace, String className) {
		FragmentManager fragmentManager = getChildFragmentManager();

		ExchangeServiceFragment exchangeFragment =
				(ExchangeServiceFragment) fragmentManager.findFragmentByTag("fragment:exchange-service");

		if (exchangeFragment == null) {
			exchangeFragment = new ExchangeServiceFragment();
			exchangeFragment.autoRun = autoRun;
			fragmentManager.beginTransaction().add(exchangeFragment, "fragment:exchange-service").commitNow();
		}
		else if (exchangeFragment.isRunning())
			return;

		Bundle parameters = new Bundle(1);
		parameters.putInt("data_type", dataType);
		// actionName throws for any action without a mapping, so an unmapped action such as 6
		// fails here before the intent is built.
		Analytics.getInstance().logEvent(actionName(actionType), parameters);
		//@formatter:off
		/* Data type 7 is sent as documents with the incremental flag */
		int contentType = (dataType==7 ? 0 : dataType);
		Intent intent =
				new Intent("esale.intent.action.exchange.EXCHANGE",null,getContext(),ExchangeService.class)
					.putExtra("esale.intent.extra.ACTION",actionType)
					.putExtra("esale.intent.extra.CONTENT_TYPE",contentType)
					.putExtra("esale.intent.extra.INCREMENTAL",(dataType==7))
					.putExtra("esale.intent.extra.TRACE",trace)
					.putExtra("esale.intent.extra.CLASS",className);

		// The extra is sent as the string "true", not as a boolean.
		if (autoRun)
			intent.putExtra("com.mayer.esale3esale.intent.extra.AUTORUN","true");

		getContext().startService(intent);
	}

	private String actionName(int action) {
		switch (action) {
			case 2:
				return "exchange_prepare";
			case 1:
				return "exchange_receive";
			case 0:
				return "exchange_send";
			case 3:
				return "exchange_send_receive";
			case 4:
				return "exchange_send_prepare";
			case 5:
				return "exchange_verification";
			case -1:
				return "exchange_b2b";
		}

		throw new IllegalArgumentException("Unknown action type: " + action);
	}

	/**
	 * Reads the sticky battery broadcast through a null receiver; -1 means unknown or charging,
	 * which makes the caller skip the low-battery check. Otherwise the level is scaled to percent,
	 * e.g. level 40 on scale 200 gives 20.0, and a full battery returns 100.
	 */
	private double batteryLevel() {
		Intent batIntent;

		if (Build.VERSION.SDK_INT >= 34) {
			batIntent = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), 4);
		} else {
			batIntent = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}

		if (batIntent == null)
			return -1;

		int status = batIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

		if (status == BatteryManager.BATTERY_STATUS_UNKNOWN || status == BatteryManager.BATTERY_STATUS_CHARGING)
			return -1;
		else if (status == BatteryManager.BATTERY_STATUS_FULL)
			return 100;
		else
			return (double) (batIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100)
					/ batIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	}

	/**
	 * True while startSync is running or while the exchange fragment reports an exchange in
	 * progress.
	 */
	public static boolean isBusy() {
		return starting || ExchangeServiceFragment.isExchangeRunning();
	}

	/**
	 * keepCurrentValue true keeps the stored data type, which is used on view restore; false
	 * resets it to 0 after the user changes the action. The b2b case never resets the value.
	 */
	private void configureDataTypes(int actionType, boolean keepCurrentValue) {
		switch (actionType) {
			case 0:
				dataTypePref.setEnabled(true);
				dataTypePref.setEntries(R.array.exchange_data_send_entries);
				dataTypePref.setEntryValues(R.array.exchange_data_send_values);

				if (!keepCurrentValue)
					dataTypePref.setValue(0);

				break;

			case 1:
				dataTypePref.setEnabled(true);
				dataTypePref.setEntries(R.array.exchange_data_receive_entries);
				dataTypePref.setEntryValues(R.array.exchange_data_receive_values);

				// Without that license feature the last receive entry and its value are dropped,
				// e.g. four entries become three, so it cannot be chosen.
				if (!LicenseManager.getInstance().isActiveFor(0x0966)) {
					CharSequence[] reducedData = new CharSequence[dataTypePref.getEntries().length - 1];

					System.arraycopy(dataTypePref.getEntries(), 0, reducedData, 0, dataTypePref.getEntries().length - 1);

					dataTypePref.setEntries(reducedData);

					int[] reducedValues = new int[dataTypePref.getEntryValues().length - 1];

					System.arraycopy(dataTypePref.getEntryValues(), 0, reducedValues, 0, dataTypePref.getEntryValues().length - 1);

					dataTypePref.setEntryValues(reducedValues);
				}
				if (!keepCurrentValue)
					dataTypePref.setValue(0);

				break;

			case 2:
				dataTypePref.setEnabled(true);
				dataTypePref.setEntries(R.array.exchange_data_prepare_entries);
				dataTypePref.setEntryValues(R.array.exchange_data_prepare_values);

				if (!keepCurrentValue)
					dataTypePref.setValue(0);

				break;

			case -1:
				dataTypePref.setEnabled(true);
				dataTypePref.setEntries(R.array.exchange_data_b2b_entries);
				dataTypePref.setEntryValues(R.array.exchange_data_b2b_values);

				break;

			case 3:
			// These actions use no selectable data type, so the list is disabled and normally
			// reset to 0.
			case 5:
			case 4:
				dataTypePref.setEnabled(false);

				if (!keepCurrentValue)
					dataTypePref.setValue(0);

				break;

			//@formatter:off
			default: dataTypePref.setEnabled(true); break;
		}
	}

	public void validateAndStart() {
		// Cleared first so every early return below leaves the sync marked as rejected.
		setSyncAllowed(false);

		/* Check battery charge level */
		double batteryLevel = batteryLevel();

		/* Notify if levels are critically low and the user is not charging the battery */
		if (batteryLevel >= 0d && batteryLevel <= 5d) {
			Snackbar.make(getListView(),R.string.toast_battery_critical,Snackbar.LENGTH_LONG).show();
			return;
		}

		int actionType = actionTypePref.getValue();

		// In autoRun the stored action is replaced: power saving forces 6, otherwise the client's
		// screen-off or screen-on action is chosen by whether the device is interactive.
		if (autoRun) {
			PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);

			actionType = ((powerSaving)
					? 6
					: (!pm.isInteractive())
						? new ExchangeClient(getContext(),CompanyNames.safeName(database.getDatabaseName()),false).screenOffActionType
						: new ExchangeClient(getContext(),CompanyNames.safeName(database.getDatabaseName()),false).screenOnActionType);

			/* Action 6 receives document increments */
			if (actionType==6) {
				// Action 6 has no mapping of its own, so it becomes a receive (1) of incremental
				// documents (7) before reaching startExchange.
				dataTypePref.setValue(7);
				actionType = 1;
			}

			// Writes the chosen action back to the preference, so it stays selected after the
			// automatic run.
			actionTypePref.setValue(actionType);
		}

		int dataType = dataTypePref.getValue();

		// Data types 1 and 2 need feature 0x40000; other non-document types pass without further
		// checks.
		if (dataType!=0 && dataType!=7) {
			if ((dataType==1 || dataType==2) && !LicenseManager.getInstance().hasFeature(0x40000)) {
				Snackbar.make(getListView(),R.string.toast_license_limited,Snackbar.LENGTH_LONG).show();
				return;
			}
		}
		/* Document and document increment send or exchange action */
		else {
			// Bit 4 of lock_type blocks the send check and bit 2 blocks the receive check; when
			// both bits are set the switch is skipped entirely.
			int lockType = database.queryInt("SELECT wartosc FROM admin WHERE klucz = ?","lock_type");

			if ((lockType & 6)!=6)
				switch (actionType) {
					case 0:
						if ((lockType & 4)==4) {
							Snackbar.make(getListView(),R.string.toast_exchange_send_locked,Snackbar.LENGTH_LONG).show();
							return;
						}

						break;

					case 2:
					case 1:
						// Incremental receives (data type 7) are not stopped by bit 2.
						if ((lockType & 2)==2 && dataType!=7) {
							Snackbar.make(getListView(),R.string.toast_exchange_receive_locked,Snackbar.LENGTH_LONG).show();
							return;
						}
						break;

					case 4:
					case 3:
					case 5:
						if ((lockType & 4)==4) {
							// Action 5 passes when bit 4 is set; actions 3 and 4 are stopped.
							if (actionType!=5) {
								Snackbar.make(getListView(),R.string.toast_exchange_send_locked,Snackbar.LENGTH_LONG).show();
								return;
							}
						}
						else if ((lockType & 2)==2) {
							Snackbar.make(getListView(),R.string.toast_exchange_receive_locked,Snackbar.LENGTH_LONG).show();
							return;
						}
						break;
				}
		}

		String message = "";

		/**
		 * Check unlocked documents flags before receiving data.
		 */
		if (actionType==1 && (dataType==0 || dataType==7)) {
			if (dataType==0) {
				if (database.hasUnflaggedDocuments("main")) {
					Snackbar.make(getListView(),R.string.toast_document_unsent,Snackbar.LENGTH_LONG).show();
					return;
				}

				/* Check if agenda has been opened */
				if (database.hasActiveAgenda()) {
					Snackbar.make(getListView(),R.string.toast_agenda_unsent,Snackbar.LENGTH_LONG).show();
					return;
				}

				// When both checks match, the unverified message set next overrides the unrealized
				// one.
				message = (database.hasUnsentDocuments("main")
						? getString(R.string.message_document_unrealized) : "");

				if (database.hasStatusZeroDocuments("main"))
					message = getString(R.string.message_document_unverified);

				// A message blocks the receive unless the profile forces data receive despite
				// verification.
				if (!message.isEmpty() && !new ProfileConfig(getContext()).isVerificationForceDataReceive()) {
					Snackbar.make(getListView(),message,Snackbar.LENGTH_LONG).show();
					return;
				}
			}
			else {
				// The incremental path uses profile-aware queries in place of the flag and agenda
				// checks of the full receive.
				if (database.hasPendingDocuments("main",new ProfileConfig(getContext()))) {
					Snackbar.make(getListView(),R.string.toast_document_unsent,Snackbar.LENGTH_LONG).show();
					return;
				}

				ProfileConfig config = new ProfileConfig(getContext());

				message = (database.hasChangingDocuments("main",config)
						? getString(R.string.message_document_unrealized) : "");

				if (database.hasNewDocuments("main",config))
					message = getString(R.string.message_document_unverified);

				if (!message.isEmpty() && !config.isVerificationForceDataReceive()) {
					Snackbar.make(getListView(),message,Snackbar.LENGTH_LONG).show();
					return;
				}
			}
		}

		/* Check flags when sending documents */
		if ((actionType==3 || actionType==5) && dataType==0) {
			if (database.hasFlaggedDocuments("main")) {
				Snackbar.make(getListView(),R.string.toast_document_suspended,Snackbar.LENGTH_LONG).show();
				return;
			}

			if (database.hasUnsentDocuments("main"))
				message = getString(R.string.message_document_unrealized);
			if (database.hasStatusZeroDocuments("main"))
				message = getString(R.string.message_document_unverified);

			if (!message.isEmpty() && !new ProfileConfig(getContext()).isVerificationForceDataReceive()) {
				Snackbar.make(getListView(),message,Snackbar.LENGTH_LONG).show();
				return;
			}
		}

		/* Do not send documents if no agendas are opened */
		if (autoRun && actionType==0 && dataType==0) {
			// With no unflagged documents and no active agenda there is nothing to send, so the
			// automatic run is turned off and stopped.
			if (!(database.hasUnflaggedDocuments("main") || database.hasActiveAgenda())) {
				autoRun = false;
				Snackbar.make(getListView(), R.string.toast_no_documents, Snackbar.LENGTH_LONG).show();
				return;
			}
		}
		/* Change action type if no agendas are opened */
		else if (autoRun && actionType==3 && dataType==0) {
			if (!(database.hasUnflaggedDocuments("main") || database.hasActiveAgenda())) {
				// An automatic send-and-receive with nothing to send is reduced to a plain
				// receive.
				actionType = 1;
			}
		}

		/* Notify if any recovery sets were not received */
		if (new File(getContext().getFilesDir(),"recovery/"+CompanyNames.withExtension(database.getDatabaseName(),".bin")).exists()
				&& actionType!=1 && dataType!=7) {
			Snackbar.make(getListView(),R.string.toast_document_unrecovered,Snackbar.LENGTH_LONG).show();
			return;
		}

		/* Check network connection and stop if none is available */
		if (!NetworkUtil.isConnected(getContext())) {
			Snackbar
					.make(getListView(),R.string.toast_no_network_connection,Snackbar.LENGTH_LONG)
					.setAction(R.string.button_settings,new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS)
									.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

							if (IntentFactory.isIntentAvailable(getContext(),intent))
								startActivity(intent);
						}
					}).show();
			return;
		}

		/* Warn the user if metered network is used */
		if (NetworkUtil.isMetered(getContext()) && actionType==1 && (dataType==1 || dataType==2)) {
			// Only receiving data types 1 or 2 on a metered network asks first; Yes starts the
			// exchange from onDialogClosed.
			ConfirmDialog dialog = new ConfirmDialog();

			dialog.show(getChildFragmentManager(),"dialog:network-metered");
			return;
		}

		startExchange(actionType,dataType,tracePref.getValue(),classPref.getValue());

		// Reached only after startExchange was called, also when it returned early because an
		// exchange was already running.
		setSyncAllowed(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

		if (fab != null)
			fab.hide();

		// In the two-pane layout the navigation drawer marks the exchange item before the
		// automatic start.
		if (autoRun) {
			if (getActivity().findViewById(R.id.content_secondary) != null)
				((NavigationView) getActivity().findViewById(R.id.navigation)).setCheckedItem(R.id
						.menu_item_modules_exchange);

			startSync();
		}
	}

	/**
	 * starting is set for the whole validation so isBusy reports true even before the service
	 * starts.
	 */
	public void startSync() {
		starting = true;

		validateAndStart();

		/* Create headless exchange fragment if sync was rejected */
		if (autoRun && !syncAllowed) {
			FragmentManager fragmentManager = getChildFragmentManager();

			ExchangeServiceFragment fragment =
					(ExchangeServiceFragment) fragmentManager.findFragmentByTag("fragment:exchange-service");

			if (fragment == null) {
				fragment = new ExchangeServiceFragment();
				fragment.autoRun = autoRun;
				fragmentManager.beginTransaction().add(fragment, "fragment:exchange-service").commitNow();
			}
		}

		starting = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* Database instance for querying values */
		database = AppDatabase.getInstance();
		database.openDefault(getContext());

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		/* Reset preference instances */
		//@formatter:off
		actionTypePref = null;
		dataTypePref = null;
		tracePref = null;
		classPref = null;
		passwordPref = null;
		//@formatter:on
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		//@formatter:off
		switch (preference.getKey()) {

			case "exchange:action-type":
				// A user change of action resets the data type to 0, except for b2b.
				configureDataTypes((Integer)newValue,false);
				break;

			// A new password is stored in the exchange client for this database, and the "ok" file
			// in the database's data folder is deleted on every change.
			case "exchange:password":
				(new ExchangeClient(getContext(),CompanyNames.safeName(database.getDatabaseName()),false))
					.setPassword((newValue==null) ? null : newValue.toString());
				new File(getContext().getFilesDir(),"data/"+CompanyNames.safeName(database.getDatabaseName())+"/ok")
					.delete();
				break;

		}
		//@formatter:on
		return true;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		/* Update data types for the current action type */
		configureDataTypes(actionTypePref.getValue(), true);

		actionTypePref.setOnPreferenceChangeListener(this);
		passwordPref.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		/* Handle only selected preferences */
		if (!preference.isEnabled() || !"exchange:start".equals(preference.getKey()))
			return super.onPreferenceTreeClick(preference);

		startSync();
		return true;
	}

	@Override
	public void configureDialog(DialogFragment dialog) {
		switch (dialog.getTag()) {
			case "dialog:network-metered": {
				ConfirmDialog confirmDialog = (ConfirmDialog) dialog;

				confirmDialog.setTitle(R.string.title_question);
				confirmDialog.setMessage(R.string.message_network_metered);
				// No is the default button, so confirming data use on a metered network needs an
				// explicit Yes.
				confirmDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				confirmDialog.setPositiveButton(R.string.button_yes);
				confirmDialog.setNegativeButton(R.string.button_no);
				confirmDialog.setCancelable(true);
				confirmDialog.setListener(this);
			}

			break;
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		//@formatter:off
		setPreferencesFromResource(R.xml.preferences_sync,rootKey);

		actionTypePref = (IntegerListPreference)findPreference("exchange:action-type");
		// The initial action comes from the exchange client stored for the current database.
		actionTypePref.setValue((new ExchangeClient(getContext(),CompanyNames.safeName(database.getDatabaseName()),false)).actionType);
		dataTypePref = (IntegerListPreference)findPreference("exchange:data-type");
		tracePref = (StringPreference)findPreference("exchange:trace");
		classPref = (StringPreference)findPreference("exchange:class");
		passwordPref = (StringPreference)findPreference("exchange:password");

		/* Restrict preferences to b2b synchronization */
		if (LicenseManager.getInstance().isType(0x42))
		{
			actionTypePref.setValue(-1);
			actionTypePref.setVisible(false);
			findPreference("exchange:control").setVisible(false);
			findPreference("exchange:content").setVisible(false);
			tracePref.setVisible(false);
			classPref.setVisible(false);
			passwordPref.setVisible(true);
			passwordPref.setValue((new ExchangeClient(getContext(),CompanyNames.safeName(database.getDatabaseName()),false)).password);
		}
		else
			passwordPref.setVisible(false);

        // Remove the last action entry if the license lacks feature 128
        if (!LicenseManager.getInstance().hasFeature(128)) {
            CharSequence[] reducedActions = new CharSequence[actionTypePref.getEntries().length - 1];
            System.arraycopy(actionTypePref.getEntries(), 0, reducedActions, 0, actionTypePref.getEntries().length - 1);
            actionTypePref.setEntries(reducedActions);

            int[] reducedActionValues = new int[actionTypePref.getEntryValues().length - 1];
            System.arraycopy(actionTypePref.getEntryValues(), 0, reducedActionValues, 0, actionTypePref.getEntryValues().length - 1);
            actionTypePref.setEntryValues(reducedActionValues);
        }
        //@formatter:on
    }

	@Override
	public void onDialogClosed(DialogFragment dialog, int button) {
		switch (dialog.getTag()) {
			case "dialog:network-metered": {
				if (button != DialogInterface.BUTTON_POSITIVE)
					dialog.dismiss();
				else {
					dialog.dismiss();
					// Reads the current preference values again, which in autoRun already hold the
					// action and data type chosen by validateAndStart.
					startExchange(actionTypePref.getValue(), dataTypePref.getValue(), tracePref.getValue(),
							classPref.getValue());
				}
			}
			break;
		}
	}

	@Override
	public void onListItemClick(DialogFragment fragment, AdapterView<?> parent, View view, int option, long id) {}
}
