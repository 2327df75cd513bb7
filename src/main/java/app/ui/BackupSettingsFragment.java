/*
 * Settings screen that backs up and restores four kinds of content (database, preferences, system
 * and an older system backup) and reports how each run ended. Backup items start a BackupTask at
 * once, while restore items first show a confirmation dialog; only its positive button, handled in
 * onDialogClosed, starts the restore task. The task shows a progress dialog, calls BackupManager
 * on a background thread, then dismisses the dialog and passes the status to onBackupFinished.
 * That method enables the matching restore items, shows a snackbar and may restart the app. The
 * manager is created in onCreate because onCreatePreferences reads it to decide which restore
 * items start enabled.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import app.BackupManager;
import app.util.AppRestarter;
import content.AsyncTaskBase;
import content.ReminderSync;
import dialogs.DialogResultListener;
import dialogs.ProgressDialog;
import dialogs.RestoreConfirmDialog;
import preference.BasePreferenceFragment;

public final class BackupSettingsFragment extends BasePreferenceFragment implements DialogResultListener
{
	/**
	 * Content type codes passed to BackupManager, to BackupTask and, through the progress dialog's
	 * arguments, to configureDialog. onBackupFinished tests what >= BACKUP_SYSTEM, so the two
	 * system codes must stay the highest values.
	 */
	private static final int BACKUP_DATABASE = 0;
	private static final int BACKUP_PREFERENCES = 1;
	private static final int BACKUP_SYSTEM = 2;
	private static final int BACKUP_SYSTEM_OLD = 3;

	/**
	 * Restore items, enabled only while a backup of their kind exists: set from the manager in
	 * onCreatePreferences and switched on after successful backups.
	 */
	private Preference databaseRestorePref;
	private Preference preferencesRestorePref;
	private Preference systemRestorePref;
	private Preference systemRestoreOldPref;

	private BackupManager backupManager;
	/**
	 * Most recently started task; reset to null in onBackupFinished, but not when the task is
	 * cancelled.
	 */
	private BackupTask backupTask;

	/**
	 * Picks the snackbar text and duration from the status. For example, a restore returning -1
	 * shows toast_restore_failed for LENGTH_LONG. A status of 2 or more is also shown as failed,
	 * although onBackupFinished still enables restore items for any status >= 0.
	 */
	private void showBackupResult(boolean isBackup, int result)
	{
		int resId;
		int duration;

		// results 0 and 1 both mean success
		if(result == 0 || result == 1)
		{
			resId = isBackup ? R.string.toast_backup_successful : R.string.toast_restore_successful;
			duration = Snackbar.LENGTH_SHORT;
		}

		else
		{
			resId = isBackup ? R.string.toast_backup_failed : R.string.toast_restore_failed;
			duration = Snackbar.LENGTH_LONG;
		}

		Snackbar.make(getListView(), resId, duration).show();
	}

	@Override
	public void onCreatePreferences(Bundle state, String rootKey)
	{
		// Settings on this screen are stored in the "preferences" file, opened in multi-process
		// mode.
		setSharedPreferencesStorage("preferences", Context.MODE_MULTI_PROCESS);
		setPreferencesFromResource(R.xml.preferences_backup, rootKey);

		// These keys must match the items in preferences_backup. findPreference returns null for a
		// missing key, and the setEnabled calls below would then throw a NullPointerException.
		databaseRestorePref = findPreference("backup:database-restore");
		preferencesRestorePref = findPreference("backup:preferences-restore");
		systemRestorePref = findPreference("backup:system-restore");
		systemRestoreOldPref = findPreference("backup:system-restore-old");

		databaseRestorePref.setEnabled(backupManager.hasBackup(BACKUP_DATABASE));
		preferencesRestorePref.setEnabled(backupManager.hasBackup(BACKUP_PREFERENCES));
		systemRestorePref.setEnabled(backupManager.hasBackup(BACKUP_SYSTEM));
		systemRestoreOldPref.setEnabled(backupManager.hasBackup(BACKUP_SYSTEM_OLD));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The manager gets the first chance at the result; only requests it does not claim go to
		// the base class.
		if(! backupManager.handlePermissionsResult(requestCode, permissions, grantResults))
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onCreate(Bundle state)
	{
		// backupManager has to exist before onCreatePreferences runs, because it reads it.
		backupManager = new BackupManager(this);
		super.onCreate(state);
	}

	@Override
	public void onDialogClosed(DialogFragment dialog, int which)
	{
		// The dialog tag names which restore was confirmed. Any button other than positive only
		// dismisses the dialog. Positive dismisses it and starts a restore task (isBackup false).
		// Tags not listed here are ignored. A null tag would make the string switch throw.
		String tag = dialog.getTag();

		switch(tag)
		{
			case "dialog:restore-database": {
				if(which != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					break;
				}

				dialog.dismiss();
				backupTask = new BackupTask(BACKUP_DATABASE, false);
				backupTask.execute();
				break;
			}

			case "dialog:restore-prefs": {
				if(which != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					break;
				}

				dialog.dismiss();
				backupTask = new BackupTask(BACKUP_PREFERENCES, false);
				backupTask.execute();
				break;
			}

			case "dialog:restore-system": {
				if(which != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					break;
				}

				dialog.dismiss();
				backupTask = new BackupTask(BACKUP_SYSTEM, false);
				backupTask.execute();
				break;
			}

			case "dialog:restore-system-old": {
				if(which != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					break;
				}

				dialog.dismiss();
				backupTask = new BackupTask(BACKUP_SYSTEM_OLD, false);
				backupTask.execute();
				break;
			}
		}
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		// Disabled items are passed straight to the base class, so a restore with no backup never
		// reaches the switch.
		if(! preference.isEnabled())
			return super.onPreferenceTreeClick(preference);

		// Backup keys start a task without confirmation, while restore keys only open a
		// confirmation dialog. The old system type has a restore key but no backup key.
		switch(preference.getKey())
		{
			case "backup:database-backup": {
				backupTask = new BackupTask(BACKUP_DATABASE, true);
				backupTask.execute();
				return true;
			}

			case "backup:preferences-backup": {
				backupTask = new BackupTask(BACKUP_PREFERENCES, true);
				backupTask.execute();
				return true;
			}

			case "backup:system-backup": {
				backupTask = new BackupTask(BACKUP_SYSTEM, true);
				backupTask.execute();
				return true;
			}

			case "backup:database-restore": {
				RestoreConfirmDialog dialog = new RestoreConfirmDialog();
				// This tag is how configureDialog and onDialogClosed recognise the dialog, so the
				// three places must use the same string.
				dialog.show(getChildFragmentManager(), "dialog:restore-database");
				return true;
			}

			case "backup:preferences-restore": {
				RestoreConfirmDialog dialog = new RestoreConfirmDialog();
				dialog.show(getChildFragmentManager(), "dialog:restore-prefs");
				return true;
			}

			case "backup:system-restore": {
				RestoreConfirmDialog dialog = new RestoreConfirmDialog();
				dialog.show(getChildFragmentManager(), "dialog:restore-system");
				return true;
			}

			case "backup:system-restore-old": {
				RestoreConfirmDialog dialog = new RestoreConfirmDialog();
				dialog.show(getChildFragmentManager(), "dialog:restore-system-old");
				return true;
			}

			default: return super.onPreferenceTreeClick(preference);
		}
	}

	/**
	 * List-item clicks from dialogs are ignored on this screen.
	 */
	@Override
	public void onListItemClick(DialogFragment dialog, AdapterView<?> adapterView, View view, int position, long id)
	{
	}

	/**
	 * Runs on the main thread from BackupTask.onPostExecute. Any status >= 0 counts as success
	 * here. A system backup enables the database, preferences and system restore items, but not
	 * the old system item. Restoring the database, system or old system restarts the reminder
	 * service; restoring preferences does not.
	 */
	protected void onBackupFinished(int what, boolean isBackup, int status)
	{
		if(status >= 0)
		{
			if(isBackup)
			{
				switch(what)
				{
					case BACKUP_DATABASE: {
						databaseRestorePref.setEnabled(true);
						break;
					}

					case BACKUP_PREFERENCES: {
						preferencesRestorePref.setEnabled(true);
						break;
					}

					case BACKUP_SYSTEM: {
						databaseRestorePref.setEnabled(true);
						preferencesRestorePref.setEnabled(true);
						systemRestorePref.setEnabled(true);
						break;
					}
				}
			}

			else
			{
				switch(what)
				{
					case BACKUP_SYSTEM_OLD:
					case BACKUP_SYSTEM:
					case BACKUP_DATABASE: {
						ReminderSync.startSetService(getContext());
						break;
					}
				}
			}
		}

		showBackupResult(isBackup, status);
		// Cleared before a possible restart, so no reference to the finished task remains.
		backupTask = null;

		// Restarts only after a system or old system restore (what 2 or 3) that returned exactly
		// 0. For example, a system restore returning 1 shows the success snackbar but does not
		// restart.
		if(what >= BACKUP_SYSTEM && ! isBackup && status == 0)
			AppRestarter.restartApp(getActivity());
	}

	protected int performBackup(int what, boolean isBackup)
	{
		// Called from doInBackground, so the manager's backup and restore run off the main thread.
		// The returned status flows unchanged to onBackupFinished.
		return isBackup ? backupManager.backup(what) : backupManager.restore(what);
	}

	/**
	 * Toggles the old system restore item from outside. It must not be called before
	 * onCreatePreferences has looked the item up, or the field is still null.
	 */
	public void setSystemRestoreOldEnabled(boolean enabled)
	{
		systemRestoreOldPref.setEnabled(enabled);
	}

	@Override
	public void configureDialog(DialogFragment dialog)
	{
		switch(dialog.getTag())
		{
			case "dialog:progress":
				Bundle data = dialog.getArguments();

				int resId = 0;
				int messageId = 0;
				// Reads the arguments set in BackupTask.onPreExecute. A missing contentType
				// becomes -1, which reaches the default case and throws.
				int what = data.getInt("contentType", -1);
				boolean isBackup = data.getBoolean("isBackup", true);

				switch(what)
				{
					case BACKUP_DATABASE:
						if(isBackup)
						{
							resId = R.string.title_backup_database;
							messageId = R.string.message_backup_data;
						}

						else
						{
							resId = R.string.title_restore_database;
							messageId = R.string.message_restore_data;
						}

						break;

					case BACKUP_PREFERENCES:
						if(isBackup)
						{
							resId = R.string.title_backup_settings;
							messageId = R.string.message_backup_settings;
						}

						else
						{
							resId = R.string.title_restore_settings;
							messageId = R.string.message_restore_settings;
						}

						break;

					case BACKUP_SYSTEM:
						if(isBackup)
						{
							resId = R.string.title_backup_system;
							messageId = R.string.message_backup_system;
						}

						else
						{
							resId = R.string.title_restore_system;
							messageId = R.string.message_restore_system;
						}

						break;

					// The old system type is only ever restored, so isBackup is not checked.
					case BACKUP_SYSTEM_OLD:
						resId = R.string.title_restore_system_old;
						messageId = R.string.message_restore_system_old;
						break;

					default: throw new IllegalArgumentException("Unknown content type: " + what);
				}

				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setTitle(resId);
				progressDialog.setMessage(messageId);
				progressDialog.setProgressStyle(0);
				break;

			case "dialog:restore-database": {
				RestoreConfirmDialog restoreDialog = (RestoreConfirmDialog) dialog;
				restoreDialog.setTitle(R.string.title_restore_database);
				restoreDialog.setMessage(R.string.message_database_restore);
				restoreDialog.setCancelable(true);
				// Registers this fragment so the confirmation button reaches onDialogClosed.
				restoreDialog.setListener(this);
				break;
			}

			case "dialog:restore-prefs": {
				RestoreConfirmDialog restoreDialog = (RestoreConfirmDialog) dialog;
				restoreDialog.setTitle(R.string.title_restore_settings);
				restoreDialog.setMessage(R.string.message_preferences_restore);
				restoreDialog.setCancelable(true);
				restoreDialog.setListener(this);
				break;
			}

			case "dialog:restore-system": {
				RestoreConfirmDialog restoreDialog = (RestoreConfirmDialog) dialog;
				restoreDialog.setTitle(R.string.title_restore_system);
				restoreDialog.setMessage(R.string.message_system_restore);
				restoreDialog.setCancelable(true);
				restoreDialog.setListener(this);
				break;
			}

			case "dialog:restore-system-old": {
				RestoreConfirmDialog restoreDialog = (RestoreConfirmDialog) dialog;
				restoreDialog.setTitle(R.string.title_restore_system_old);
				restoreDialog.setMessage(R.string.message_system_restore_old);
				restoreDialog.setCancelable(true);
				restoreDialog.setListener(this);
				break;
			}
		}
	}

	/**
	 * Runs one backup or restore. onPreExecute shows the progress dialog, doInBackground does the
	 * work, and onPostExecute dismisses the dialog and reports the status.
	 */
	private final class BackupTask extends AsyncTaskBase<Void, Void, Integer>
	{
		private int contentType;
		private boolean isBackup;

		public BackupTask(int what, boolean isBackup)
		{
			super(BackupSettingsFragment.this);
			contentType = what;
			this.isBackup = isBackup;
		}

		@Override
		protected Integer doInBackground(Void[] params)
		{
			int status = performBackup(contentType, isBackup);

			// Adds 800 ms before the result is delivered, so the progress dialog stays visible for
			// at least that long even when the work is quick.
			sleep(800L);

			return status;
		}

		@Override
		protected void onPostExecute(Integer status)
		{
			super.onPostExecute(status);
			// The dialog is found by tag rather than kept in a field; if it is already gone,
			// nothing is dismissed.
			ProgressDialog dialog = (ProgressDialog) getChildFragmentManager().findFragmentByTag("dialog:progress");

			if(dialog != null)
				dialog.dismiss();

			onBackupFinished(contentType, isBackup, status);
		}

		@Override
		protected void onCancelled()
		{
			// Cancellation only removes the progress dialog: no snackbar is shown, the restore
			// items are unchanged, and backupTask is not reset.
			super.onCancelled();
			ProgressDialog dialog = (ProgressDialog) getChildFragmentManager().findFragmentByTag("dialog:progress");

			if(dialog != null)
				dialog.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// configureDialog reads these two values to choose the dialog's title and message.
			Bundle data = new Bundle(2);
			data.putInt("contentType", contentType);
			data.putBoolean("isBackup", isBackup);

			ProgressDialog progressDialog = new ProgressDialog();
			progressDialog.setArguments(data);
			progressDialog.show(getChildFragmentManager(), "dialog:progress");
		}

	}
}
