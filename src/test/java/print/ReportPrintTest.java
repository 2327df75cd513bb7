/*
 * Tests printing of reports, the printer test page and a client's account list to a network
 * printer made by PrintRun. Before each test, setUp clears the singletons left by the previous
 * test and then makes a fresh printer, and tearDown closes it. Each test drives the app's screens
 * to a print action, then runs the print that was started and asserts the same code sequence 2, 3,
 * 5. It then reads the printed text through printed() and checks it for values from the seeded
 * data.
 */
package print;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import activities.FragmentHostActivity;
import activities.MainActivity;
import activities.PreferenceActivity;
import app.ui.ClientAccountsFragment;
import app.ui.ListScreen;
import app.ui.ReportsModuleTest;
import dialogs.PrintParamsDialog;
import printer.NetworkPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.context;
import static testing.TestSupport.db;
import static testing.TestSupport.idle;
import static testing.TestSupport.reset;
import static testing.TestSupport.sql;

/**
 * The printouts that are not documents, on the main printer: the test page of the printer
 * settings, the sales report of the reports module and its detail for one line, and a client's
 * account list.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportPrintTest {

    /**
     * Made anew for each test and closed after it; printed() reads the last job it received.
     */
    private NetworkPrinter printer;

    @Before
    public void setUp() throws Exception {
        // Runs first, so the database and singletons from the previous test are cleared before
        // this test's printer and screens are made.
        reset();
        printer = PrintRun.networkPrinter();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /**
     * Waits up to 5000 ms for one job, and fails the test if none arrives. It then decodes the
     * last job as ISO-8859-1, so each byte becomes one character of the returned text.
     */
    private String printed() throws InterruptedException {
        assertTrue(printer.awaitJobs(1, 5000));
        return printer.getLastText(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void testPageFromPrinterSettings() throws Exception {
        // Selecting the printers entry starts a new activity; its intent is read back from the
        // shadow and used to build the host that shows the printer settings.
        PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        preferences.selectPreference(R.id.menu_item_printers);
        FragmentHostActivity screen = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(preferences).getNextStartedActivity()).setup().get();
        // Lets posted work run first, so the fragment tagged "fragment:preference" is attached
        // before it is looked up.
        idle();
        screen.getSupportFragmentManager().findFragmentByTag("fragment:preference")
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_test_page));

        // Every test in this class asserts the same sequence for the started print before it reads
        // the text.
        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        String text = printed();
        // The test page holds a numbered ruler and the alphabet, and both are checked in the
        // decoded text.
        assertTrue(text, text.contains("123456789|123456789|"));
        assertTrue(text, text.contains("ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
    }

    /** The reports module over the seeded repository, printed with its Print action and the print dialog's OK. */
    static void printFromReports() {
        // Seeds the data before MainActivity is built, so it is in place when the reports module
        // opens.
        ReportsModuleTest.seedRepository();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(ListScreen.openModule(main, R.id.menu_item_modules_reports));
    }

    /**
     * Presses the screen's Print menu item, then the button1 (OK) of the dialog tagged
     * "dialog:printReport"; both report tests print this way.
     */
    private static void print(Fragment screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_print));
        ListScreen.click(screen, "dialog:printReport", R.id.button1);
    }

    @Test
    public void salesReportFromReportsModule() throws Exception {
        printFromReports();

        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        String text = printed();
        // The seeded amounts 123.00 and 12.30 must both appear, along with their sum: 123.00 +
        // 12.30 = 135.30.
        assertTrue(text, text.contains("123.00") && text.contains("12.30"));
        assertTrue(text, text.contains("135.30"));
    }

    @Test
    public void detailedReportFromALinesDocuments() throws Exception {
        ReportsModuleTest.seedRepository();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the reports module, drills into its "Invoice" line, and prints from that detail
        // screen instead of from the whole report.
        print(ReportsModuleTest.openLine(main, ListScreen.openModule(main, R.id.menu_item_modules_reports), "Invoice"));

        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        String text = printed();
        // The detail holds only the chosen line's documents: FK/1 and its amount are there, while
        // PR/3 and FK/2 from other lines must not be.
        assertTrue(text, text.contains("FK/1") && text.contains("123.00"));
        assertFalse(text, text.contains("PR/3") || text.contains("FK/2"));
    }

    @Test
    public void clientAccountListFromAccountsScreen() throws Exception {
        // One client and two unpaid entries for it; the printout must show both document numbers
        // and their total, 120.5 + 30 = 150.50.
        sql("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES ('K1', 'Alpha', 'Alpha Ltd', 1)");
        sql("INSERT INTO rozrachunki (idklienta, iddokumentu, typ, datawyst, dataplat, dozaplaty) VALUES ('K1', 'FK/3/2024', 'FK', '2024-03-01', '2024-03-15', 120.5)");
        sql("INSERT INTO rozrachunki (idklienta, iddokumentu, typ, datawyst, dataplat, dozaplaty) VALUES ('K1', 'FK/9/2024', 'FK', '2024-04-01', '2024-04-15', 30)");
        // The host activity builds the fragment named in its extras, gives it this bundle, and
        // adds it under the given tag, which is then used to find it.
        Bundle args = new Bundle();
        args.putString("esale:CLIENT_ID", "K1");
        Intent host = new Intent(context(), FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ClientAccountsFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-accounts")
                .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);
        FragmentHostActivity screen = Robolectric.buildActivity(FragmentHostActivity.class, host).setup().get();
        idle();
        ClientAccountsFragment accounts = (ClientAccountsFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment:client-accounts");
        // The dialog its print action opens past the licence check
        Bundle dialogArgs = new Bundle();
        // The dialog expects the client's database rowid under "id", not the text id 'K1', so the
        // rowid is looked up first.
        dialogArgs.putLong("id", db().queryLong("SELECT rowid FROM klienci WHERE id = 'K1'"));
        PrintParamsDialog dialog = new PrintParamsDialog();
        dialog.setArguments(dialogArgs);
        // Shown in the accounts fragment's child manager under the tag the print action uses; the
        // idle before the click lets the dialog's view be created.
        dialog.show(accounts.getChildFragmentManager(), "dialog:printParamsAccounts");
        idle();
        // button1 is the dialog's OK; the idle after it lets the print start before startedPrint()
        // looks for it.
        dialog.getView().findViewById(R.id.button1).performClick();
        idle();

        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        String text = printed();
        assertTrue(text, text.contains("Alpha Ltd"));
        assertTrue(text, text.contains("FK/3/2024") && text.contains("FK/9/2024"));
        // 120.5 + 30 = 150.50, printed with two decimals.
        assertTrue(text, text.contains("150.50"));
    }
}
