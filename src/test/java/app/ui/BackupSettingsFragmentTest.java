/*
 * Opens the backup and restore settings screen under Robolectric, on a reset database that holds
 * one client, K1 Alpha. Each entry is driven through run: a click, Yes on any restore
 * confirmation, and a wait until the progress dialog is gone and the result message shows. The
 * tests back up, change the database or settings, restore, and then read the klienci table and the
 * preferences file on disk. One test plants unreadable backup files and checks that the restores
 * fail and leave the data as it was.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.TestSupport.db;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screen.text;
import static testing.Screen.waitFor;
import static testing.TestSupport.sql;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import activities.MainActivity;
import app.BackupManager;
import dialogs.RestoreConfirmDialog;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BackupSettingsFragmentTest {

    private BackupSettingsFragment screen;

    @Before
    public void setUp() {
        TestSupport.reset();
        sql("INSERT INTO klienci (id, skrot) VALUES ('K1', 'Alpha')");
        screen = SettingsScreens.open(R.id.menu_item_backup_restore);
    }

    /** Taps an entry, answers Yes when it asks, waits for the work to end and for the message of its result. */
    private void run(String key, String message) throws Exception {
        // The screen's dialogs are child fragments, so they are looked up in its child manager.
        FragmentManager dialogs = screen.getChildFragmentManager();
        screen.findPreference(key).performClick();
        // Runs the queued transaction at once, so any confirmation dialog is attached before the
        // loop looks for it. Backup entries are not expected to show one, so the loop then clicks
        // nothing.
        dialogs.executePendingTransactions();
        for (Fragment dialog : dialogs.getFragments())
            if (dialog instanceof RestoreConfirmDialog)
                dialog.getView().findViewById(R.id.button1).performClick();
        dialogs.executePendingTransactions();
        // The progress dialog must be present right after the start. The wait then needs it gone
        // and the message followed by a line break in the screen text.
        assertNotNull(dialogs.findFragmentByTag("dialog:progress"));
        waitFor(() -> dialogs.findFragmentByTag("dialog:progress") == null && text(screen.getView().getRootView()).contains(message + "\n"));
    }

    /** Settings → Backup and restore: the database backed up, changed, and restored over the change. */
    @Test
    public void databaseBackupRestoredOverAChangedDatabase() throws Exception {
        // Restore is disabled while no database backup exists.
        assertFalse(screen.findPreference("backup:database-restore").isEnabled());

        run("backup:database-backup", "Backup done.");
        assertTrue(screen.findPreference("backup:database-restore").isEnabled());

        // K1 is replaced by K2 Beta, so a working restore leaves only 'K1 Alpha'.
        sql("DELETE FROM klienci");
        sql("INSERT INTO klienci (id, skrot) VALUES ('K2', 'Beta')");
        run("backup:database-restore", "Restore done.");

        assertEquals("K1 Alpha", db().queryString("SELECT group_concat(id || ' ' || skrot) FROM klienci"));
    }

    /** The whole system: database and settings come back from system.zip. */
    @Test
    public void systemBackupRestoresDatabaseAndSettings() throws Exception {
        // commit writes the setting synchronously, so it is stored before the backup runs.
        TestSupport.preferences().edit().putString("printer:footer", "Thank you").commit();
        run("backup:system-backup", "Backup done.");
        assertTrue(screen.findPreference("backup:database-restore").isEnabled());
        assertTrue(screen.findPreference("backup:preferences-restore").isEnabled());
        assertTrue(screen.findPreference("backup:system-restore").isEnabled());

        sql("DELETE FROM klienci");
        TestSupport.preferences().edit().putString("printer:footer", "Changed").commit();
        run("backup:system-restore", "Restore done.");

        assertEquals("K1", db().queryString("SELECT group_concat(id) FROM klienci"));
        // The app starts again, to read the restored settings.
        assertEquals(MainActivity.class.getName(), shadowOf(screen.getActivity()).getNextStartedActivity().getComponent().getClassName());
        // The restored settings are read from the XML file in shared_prefs beside the files
        // directory, where 'Thank you' must again replace 'Changed'.
        String settings = new String(Files.readAllBytes(new File(TestSupport.context().getFilesDir().getParentFile(),
                "shared_prefs/preferences.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(settings, settings.contains("\"printer:footer\">Thank you<"));
    }

    /** Backups that are no database and no archive are refused, and the data stays as it was. */
    @Test
    public void brokenBackupsLeaveTheData() throws Exception {
        File backups = new BackupManager(TestSupport.context()).getBackupDir();
        // Both restore sources hold plain ASCII text in place of a database and a zip archive.
        new File(backups, "database").mkdirs();
        for (String name : new String[] { "database/default.dat", "system.zip" })
            Files.write(new File(backups, name).toPath(), "not a backup".getBytes(StandardCharsets.US_ASCII));
        // The screen is reopened so that the restore entries see the planted files.
        screen = SettingsScreens.open(R.id.menu_item_backup_restore);

        run("backup:database-restore", "Restore failed.");
        run("backup:system-restore", "Restore failed.");

        // K1 still present and the preferences file still on disk show that neither failed restore
        // changed the data.
        assertEquals("K1", db().queryString("SELECT group_concat(id) FROM klienci"));
        assertTrue(new File(TestSupport.context().getFilesDir().getParentFile(), "shared_prefs/preferences.xml").isFile());
    }
}
