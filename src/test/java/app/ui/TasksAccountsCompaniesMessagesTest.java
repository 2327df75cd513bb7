/*
 * Drives the launcher through Robolectric to check four module lists against rows seeded in the
 * database or in the files directory: tasks, accounts with their details screen, the company
 * chooser that switches databases, and messages. Each test starts a MainActivity through start(),
 * opens a module by its menu id via ListScreen, and reads the rows as strings in which a row's
 * texts are separated by "|". setUp seeds one client, K1, whose name the tasks and accounts lists
 * show in place of its id.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import activities.DetailsActivity;
import activities.MainActivity;
import app.util.Analytics;
import testing.Screen;
import testing.TestSupport;

/**
 * The tasks, accounts, companies and messages modules, opened from the module menu of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksAccountsCompaniesMessagesTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        Analytics.init(TestSupport.context());
        // K1 is the client the task and account rows point to; its nazwa1 "Alfa Sp" is what those
        // lists display for it.
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1) VALUES ('K1', 'ALFA', 'Alfa Sp')");
    }

    /**
     * Builds and sets up the launcher, then idles the main looper so work posted during creation
     * runs before a module is opened.
     */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return main;
    }

    @Test
    public void tasksListTheTasks() {
        // Z1 is linked to K1 and Z2 has no client, so one row should carry the client's name and
        // the other only the task name.
        TestSupport.sql("INSERT INTO zadania (id, idklienta, nazwa) VALUES ('Z1', 'K1', 'Take order'), ('Z2', NULL, 'Count stock')");

        List<String> rows = ListScreen.rows(ListScreen.openModule(start(), R.id.menu_item_modules_tasks));
        assertEquals(rows.toString(), 2, rows.size());
        // Checking contains on the whole list text leaves the order of the two rows unchecked.
        assertTrue(rows.toString(), rows.toString().contains("Take order|Alfa Sp") && rows.toString().contains("Count stock"));
    }

    @Test
    public void accountsListEveryAccountAndATapOpensItsDetails() {
        // The first row gives only client, document and amount due; the second fills every column
        // the details screen shows and belongs to K2, a client not present in klienci.
        TestSupport.sql("INSERT INTO rozrachunki (idklienta, iddokumentu, dozaplaty) VALUES ('K1', 'FV/1', 100)");
        TestSupport.sql("INSERT INTO rozrachunki (idklienta, iddokumentu, typ, numer, datawyst, dataplat, wartoscpocz, dozaplaty, uwagi)"
                + " VALUES ('K2', 'FV/2', 'FK', 12, '2024-03-01', '2024-03-15', 50, -20, 'Second rate')");
        MainActivity main = start();
        Fragment accounts = ListScreen.openModule(main, R.id.menu_item_modules_accounts);
        assertEquals(2, ListScreen.rows(accounts).size());
        // The K1 row shows the client's name, not its id, ahead of the document number.
        assertTrue(ListScreen.rows(accounts).toString(), ListScreen.rows(accounts).toString().contains("Alfa Sp|FV/1"));

        // A tap starts DetailsActivity through an intent, which the test takes from the shadow
        // activity instead of letting it run.
        ListScreen.tap(accounts, "FV/2");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The DETAILS extra must be 7 (the -1 default would mean it was missing), and the DATA
        // bundle must carry the tapped row's _id under esale:ID.
        assertEquals(7, intent.getIntExtra("com.mayer.esale3.extra.DETAILS", -1));
        assertEquals(TestSupport.db().queryLong("SELECT _id FROM rozrachunki WHERE iddokumentu = 'FV/2'"),
                intent.getBundleExtra("com.mayer.esale3.extra.DATA").getLong("esale:ID"));

        // The details screen is built from that same intent; waitFor polls because the remark is
        // not on screen right after setup.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        Screen.waitFor(() -> Screen.text(details).contains("Second rate"));
        String text = Screen.text(details);
        // Each string is a value followed by its label in the screen text; amounts come out as
        // doubles, so 50 shows as 50.0 and -20 as -20.0.
        for (String shown : new String[] { "FK\n12\n", "FV/2\nDocument\n", "K2\nClient ID\n", "Mar 1, 2024\nIssue date\n",
                "Mar 15, 2024\nDue date\n", "50.0\nInitial value\n", "-20.0\nAmount due\n", "Second rate\nRemarks" })
            assertTrue(text, text.contains(shown));

        // With the row deleted, a second details screen for the same intent must stay open and
        // show nothing of FV/2 instead of finishing.
        TestSupport.sql("DELETE FROM rozrachunki WHERE iddokumentu = 'FV/2'");
        DetailsActivity gone = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        TestSupport.idle();
        assertFalse(gone.isFinishing());
        assertFalse(Screen.text(gone), Screen.text(gone).contains("FV/2"));
    }

    /** A second company's database: choosing it opens it, and the module list counts its rows. */
    @Test
    public void choosingACompanyOpensItsDatabase() {
        // openAt switches the shared database to beta.dat so the three clients are stored there;
        // openDefault switches back before the launcher starts.
        TestSupport.db().openAt(TestSupport.context(), "beta.dat");
        TestSupport.sql("INSERT INTO klienci (id) VALUES ('B1'), ('B2'), ('B3')");
        TestSupport.db().openDefault(TestSupport.context());
        MainActivity main = start();
        // The clients menu item's action view holds the row count of the open database: 1 for the
        // default one, which only has K1.
        TextView clients = (TextView) MenuItemCompat.getActionView(main.navigationView.getMenu().findItem(R.id.menu_item_modules_clients));
        assertEquals("1", clients.getText().toString());

        Fragment companies = ListScreen.openModule(main, R.id.menu_item_modules_companies);
        // The chooser lists beta before the default company.
        assertEquals("[beta, Default company]", ListScreen.rows(companies).toString());
        // Tapping beta must store beta.dat in the general:database preference, reopen the database
        // at that file, update the count already on screen to 3 and set the header subtitle.
        ListScreen.tap(companies, "beta");

        assertEquals("beta.dat", TestSupport.preferences().getString("general:database", null));
        assertEquals("beta.dat", TestSupport.db().getDatabaseName());
        assertEquals("3", clients.getText().toString());
        TextView subtitle = (TextView) main.navigationView.getHeaderView(0).findViewById(R.id.text2);
        assertEquals("beta", subtitle.getText().toString());
    }

    @Test
    public void messagesListNewestFirstAndATapShowsTheText() throws Exception {
        // Messages are read from files under messages/default in the files directory; mkdirs
        // returning true also shows the directory did not exist yet.
        File dir = new File(TestSupport.context().getFilesDir(), "messages/default");
        assertTrue(dir.mkdirs());
        String[][] messages = { { "old.txt", "Prices change on Monday" }, { "new.txt", "Stocktaking on Friday" } };
        for (int i = 0; i < messages.length; i++) {
            File file = new File(dir, messages[i][0]);
            try (FileWriter out = new FileWriter(file)) {
                out.write(messages[i][1]);
            }
            // i * 60000 ms gives old.txt the earlier modification time and new.txt one minute
            // later.
            assertTrue(file.setLastModified(1700000000000L + i * 60000L));
        }

        Fragment list = ListScreen.openModule(start(), R.id.menu_item_modules_messages);
        List<String> rows = ListScreen.rows(list);
        assertEquals(rows.toString(), 2, rows.size());
        // Newest first: new.txt heads the list, and each row begins with the file name followed by
        // "|".
        assertTrue(rows.toString(), rows.get(0).startsWith("new.txt|") && rows.get(1).startsWith("old.txt|"));

        // Tapping a message opens an AlertDialog whose decor view text holds both the file name
        // and the file's contents.
        ListScreen.tap(list, "old.txt");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = Screen.text(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains("old.txt") && text.contains("Prices change on Monday"));
    }
}
