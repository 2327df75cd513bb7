/*
 * Tests the reports module, opened through the launcher's module menu, against documents seeded
 * into repozytorium. The first test checks the per-type summary for today, then for a custom
 * range, then after a row is inserted behind the app's back. The other two open one summary line's
 * documents through openLine, and check which printers the print menu offers. seedRepository and
 * openLine are public and static so that other tests can use them.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Date;

import activities.FragmentHostActivity;
import activities.MainActivity;
import dialogs.DatePickerDialog;
import testing.Screen;
import testing.TestSupport;

/**
 * The reports module, opened from the module menu of the launcher: the sales summary of a period
 * and the documents behind one of its lines.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsModuleTest {

    /**
     * Built in setUp and used to open the module and to take the intents it starts.
     */
    private MainActivity main;
    /**
     * The summary screen; line reads its rows.
     */
    private Fragment reports;

    /** Invoices and receipts of today and yesterday. */
    public static void seedRepository() {
        // The parameters are id, type, a day offset for datetime('now', 'localtime', ?), net,
        // gross and cash. All rows share client K1 and the name Alpha Ltd.
        String insert = "INSERT INTO repozytorium (id, idklienta, typ, utworzony, netto, brutto, kasa, nazwa1klienta)"
                + " VALUES (?, 'K1', ?, datetime('now', 'localtime', ?), ?, ?, ?, 'Alpha Ltd')";
        // FK/1 is today, with net 100, gross 123 and cash 123.
        TestSupport.sql(insert, "FK/1", "FK", "0 days", 100, 123, 123);
        // FK/2 is yesterday, with net 50, gross 61.5 and no cash, so it appears only once the
        // range includes yesterday.
        TestSupport.sql(insert, "FK/2", "FK", "-1 days", 50, 61.5, 0);
        TestSupport.sql(insert, "PR/3", "PR", "0 days", 10, 12.3, 12.3);
    }

    @Before
    public void setUp() {
        TestSupport.reset();
        seedRepository();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        reports = ListScreen.openModule(main, R.id.menu_item_modules_reports);
    }

    /**
     * Rows are columns joined by "|". Matching name + "|" ties the name to the whole first column,
     * so a label that merely starts with the name does not match.
     */
    private String line(String name) {
        for (String row : ListScreen.rows(reports))
            if (row.startsWith(name + "|"))
                return row;
        throw new AssertionError("no line " + name + " in " + ListScreen.rows(reports));
    }

    @Test
    public void summaryOfTodayThenOfARange() {
        // Only FK/1 falls in today, so the Invoice line has count 1.
        assertEquals("Invoice|Count 1|Net 100.00|Gross 123.00|Cash 123.00|Card 0.00", line("Invoice"));
        assertTrue(line("Receipt"), line("Receipt").startsWith("Receipt|Count 1|Net 10.00"));

        ListScreen.menu(main, reports, R.id.menu_item_period_custom);
        ((DatePickerDialog) ListScreen.dialog(reports, "dialog:startDate")).setDate(new Date(System.currentTimeMillis() - 86400000L));
        ListScreen.click(reports, "dialog:startDate", R.id.button1);
        ListScreen.click(reports, "dialog:endDate", R.id.button1);
        ListScreen.waitForList(reports);
        // FK/1 plus FK/2 gives count 2, net 100 + 50 = 150.00, gross 123 + 61.5 = 184.50 and cash
        // 123 + 0 = 123.00.
        assertEquals("Invoice|Count 2|Net 150.00|Gross 184.50|Cash 123.00|Card 0.00", line("Invoice"));

        // A document stored meanwhile
        TestSupport.sql("INSERT INTO repozytorium (id, typ, utworzony, netto, brutto, kasa) VALUES ('PR/4', 'PR', datetime('now', 'localtime'), 1, 1.23, 1.23)");
        // The insert bypasses the app, so notifyTable signals the change. waitFor polls until the
        // Receipt line shows count 2 and net 10 + 1 = 11.00.
        TestSupport.db().notifyTable("repozytorium");
        Screen.waitFor(() -> line("Receipt").startsWith("Receipt|Count 2|Net 11.00"));
    }

    /** A tap on the summary's line: the screen of its documents it starts, with its rows loaded. */
    public static Fragment openLine(MainActivity main, Fragment reports, String line) {
        // The tap starts an activity, which is built here from the launcher's next started intent
        // and hosted.
        ListScreen.tap(reports, line);
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Fragment documents = host.getSupportFragmentManager().findFragmentByTag("fragment:report-documents");
        ListScreen.waitForList(documents);
        return documents;
    }

    @Test
    public void aTapOnALineListsItsDocuments() {
        Fragment documents = openLine(main, reports, "Invoice");

        assertEquals("Invoice", documents.getActivity().getTitle().toString());
        String rows = ListScreen.rows(documents).toString();
        assertEquals(rows, 1, ListScreen.rows(documents).size());
        // Only FK/1 is listed because the summary's period is today; "|123|" is its gross as a
        // whole column.
        assertTrue(rows, rows.contains("Alpha Ltd") && rows.contains("FK/1|") && rows.contains("|123|"));
    }

    /** Print offers the printers that take the printout: the fiscal printer takes the summary, not a line's documents. */
    @Test
    public void printNeedsAPrinterThatTakesThePrintout() {
        // Only the fiscal printer gets an interface, here NETWORK.
        TestSupport.preferences().edit().putString("fiscal:interface", "NETWORK").commit();
        ListScreen.menu(main, reports, R.id.menu_item_print);
        // The summary's print menu leads to dialog:printReport, so the fiscal printer is offered
        // for it.
        ListScreen.dialog(reports, "dialog:printReport");

        Fragment documents = openLine(main, reports, "Invoice");
        // The same menu item on a line's documents finds no printer for that printout and shows
        // the no-printer message.
        documents.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_print));
        TestSupport.idle();
        assertTrue(Screen.text(documents.getActivity()).contains("No printer is set up."));
    }
}
