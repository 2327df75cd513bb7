/*
 * Checks fiscal printing against a network emulator that records each command it receives.
 * PrintRun.fiscalPrinter points the fiscal preferences at the emulator under a protocol name.
 * Prints start from the documents list, the editor, the reports module or the printer settings,
 * and PrintRun.run drives the service over the recorded start. Assertions read the emulator's
 * command names and journal in order, and assertSequence allows other commands between the
 * expected ones. The last tests make the emulator refuse a command or report a clock two days off,
 * then check the failing state and that no transaction is left open.
 */
package print;

import android.content.Intent;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.Arrays;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import activities.FragmentHostActivity;
import activities.PreferenceActivity;
import activities.TransactionActivity;
import printer.FiscalPrinterEmulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.context;
import static testing.TestSupport.db;
import static testing.TestSupport.idle;
import static testing.TestSupport.reset;

/**
 * The fiscal printer: receipts fiscalised from the documents list and when saved in the editor,
 * the daily report from the reports module and the test page; then the printer's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class FiscalPrintTest {

    /**
     * Every test assigns the emulator, so tearDown closes it without a null check.
     */
    private FiscalPrinterEmulator emulator;

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        emulator.close();
    }

    @Test
    public void receiptFromDocumentsListIsFiscalised() throws Exception {
        emulator = PrintRun.fiscalPrinter("POSNET");
        DocumentPrintTest.printFromDocumentsList(DocumentPrintTest.seedDocument("PR", "PR/7/2024"));

        // Only the final state code is checked; last returns it.
        assertEquals(5, last(PrintRun.run(PrintRun.startedPrint())));
        List<String> names = emulator.getCommandNames();
        assertSequence(names, "trinit", "trline", "trend");
        FiscalPrinterEmulator.Command line = emulator.getJournal().get(names.indexOf("trline"));
        // Fields use fixed decimals. The unit gross 12.30 is sent as 1230, quantity 2 as 2.000,
        // and the total 2 x 12.30 = 24.60 as 2460.
        assertEquals("1230", line.fields.get("pr"));
        assertEquals("2.000", line.fields.get("il"));
        assertEquals("2460", emulator.getJournal().get(names.indexOf("trend")).fields.get("to"));
        assertFalse(emulator.isTransactionOpen());
    }

    @Test
    public void receiptSavedInEditorIsFiscalisedThenStored() throws Exception {
        // Both the profile and profile_default files get the same keys, turning fiscal control on
        // for PR documents.
        for (String profile : new String[] { "profile", "profile_default" })
            context().getSharedPreferences(profile, 0).edit().putString("document-types", "PR")
                    .putBoolean("fiscal-control", true).putString("fiscal-types", "PR").commit();
        emulator = PrintRun.fiscalPrinter("POSNET");
        long rowId = DocumentPrintTest.seedDocument("PR", "PR/7/2024");
        // The editor opens the seeded document by its rowid, passed in the DOCUMENT_ID extra.
        TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class,
                new Intent(context(), TransactionActivity.class).putExtra("com.mayer.esale3.extra.DOCUMENT_ID", rowId)).setup().get();
        idle();
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        idle();
        // OK on the store dialog starts the fiscal print, and the editor must stay open until the
        // run finishes.
        editor.getSupportFragmentManager().findFragmentByTag("dialog:store").getView().findViewById(R.id.button1).performClick();
        idle();
        assertFalse(editor.isFinishing());

        assertEquals(5, last(PrintRun.run(PrintRun.startedPrint())));
        assertTrue(emulator.getCommandNames().contains("trend"));
        assertTrue(editor.isFinishing());
        // flagi & 2 yields 2 only when that bit is set on the stored document.
        assertEquals(2, db().queryInt("SELECT flagi & 2 FROM dokumenty WHERE id = 'PR/7/2024'"));
    }

    @Test
    public void dailyReportFromReportsModule() throws Exception {
        emulator = PrintRun.fiscalPrinter("POSNET");
        // The framework's clock (DateUtils.isToday) at the real time
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
        ReportPrintTest.printFromReports();

        assertEquals(5, last(PrintRun.run(PrintRun.startedPrint())));
        assertTrue(emulator.getCommandNames().toString(), emulator.getCommandNames().contains("dailyrep"));
    }

    @Test
    public void testPageFromFiscalPrinterSettings() throws Exception {
        emulator = PrintRun.fiscalPrinter("POSNET");
        PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // Choosing the fiscal printers entry records a started activity, from which the
        // FragmentHostActivity below is built.
        preferences.selectPreference(R.id.menu_item_fiscal_printers);
        FragmentHostActivity screen = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(preferences).getNextStartedActivity()).setup().get();
        idle();
        // The test page item goes straight to the preference fragment's onOptionsItemSelected,
        // with no menu inflated.
        screen.getSupportFragmentManager().findFragmentByTag("fragment:preference")
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_test_page));

        assertEquals(5, last(PrintRun.run(PrintRun.startedPrint())));
        assertSequence(emulator.getCommandNames(), "formstart", "formend");
        // The test page's heading text must be in the journal.
        assertTrue(emulator.getJournal().toString().contains("STRONA TESTOWA"));
    }

    @Test
    public void invoiceOnOnlinePrinterIsPrintedAsForm() throws Exception {
        for (String profile : new String[] { "profile", "profile_default" })
            context().getSharedPreferences(profile, 0).edit().putBoolean("use-posnet-super-form", true).commit();
        emulator = PrintRun.fiscalPrinter("POSNET_ONLINE");
        DocumentPrintTest.printFromDocumentsList(DocumentPrintTest.seedDocument("FK", "FK/7/2024"));

        assertEquals(5, last(PrintRun.run(PrintRun.startedPrint())));
        List<String> names = emulator.getCommandNames();
        assertSequence(names, "formstart", "formend");
        // A form print sends no trinit, so the invoice opens no receipt transaction.
        assertFalse(names.contains("trinit"));
        String journal = emulator.getJournal().toString();
        assertTrue(journal, journal.contains("FK/7/2024") && journal.contains("Green Tea") && journal.contains("To pay: 24.60"));
    }

    @Test
    public void receiptOnNovitusPrinter() throws Exception {
        emulator = PrintRun.fiscalPrinter("NOVITUS");
        DocumentPrintTest.printFromDocumentsList(DocumentPrintTest.seedDocument("PR", "PR/7/2024"));

        assertEquals(5, last(PrintRun.run(PrintRun.startedPrint())));
        List<String> names = emulator.getCommandNames();
        assertSequence(names, "$h", "$l", "$e");
        // lastIndexOf takes the final $e if the end command appears more than once.
        int end = names.lastIndexOf("$e");
        // The line command carries quantity 2.000, a carriage return, then the unit gross 12.30
        // and line total 24.60 from the seeded line.
        assertTrue(emulator.getJournal().get(names.indexOf("$l")).text.contains("2.000\rA/12.30/24.60/"));
        assertTrue(emulator.getJournal().get(end).text.contains("24.60"));
        assertFalse(emulator.isTransactionOpen());
    }

    @Test
    public void printerClockOnAnotherDayFailsBeforeAnyReceipt() throws Exception {
        // 2 x 86400000 ms is 48 hours, so the emulator's clock runs two days behind.
        emulator = PrintRun.fiscalPrinter("POSNET").setClock(new Date(System.currentTimeMillis() - 2 * 86400000L));
        DocumentPrintTest.printFromDocumentsList(DocumentPrintTest.seedDocument("PR", "PR/7/2024"));

        List<Intent> states = PrintRun.run(PrintRun.startedPrint());
        assertEquals(6, last(states));
        assertTrue(String.valueOf(states.get(states.size() - 1).getSerializableExtra("esale.intent.extra.ERROR")).contains("Date mismatch"));
        // The date check fails before trinit, so no receipt is opened.
        assertFalse(emulator.getCommandNames().contains("trinit"));
    }

    @Test
    public void refusedLineFailsAndCancelsTheReceipt() throws Exception {
        // The emulator answers trline with the refusal code 5.
        emulator = PrintRun.fiscalPrinter("POSNET").failOn("trline", 5);
        DocumentPrintTest.printFromDocumentsList(DocumentPrintTest.seedDocument("PR", "PR/7/2024"));

        assertEquals(6, last(PrintRun.run(PrintRun.startedPrint())));
        assertFalse(emulator.getCommandNames().contains("trend"));
        // trend is never sent, yet the transaction must still end closed.
        assertFalse(emulator.isTransactionOpen());
    }

    @Test
    public void onlineInvoiceWhoseHeaderIsRefusedFailsBeforeAnyLine() throws Exception {
        // The refusal hits trfvnumber, after trfvinit has been accepted.
        emulator = PrintRun.fiscalPrinter("POSNET_ONLINE").failOn("trfvnumber", 5);
        DocumentPrintTest.printFromDocumentsList(DocumentPrintTest.seedDocument("FK", "FK/7/2024"));

        assertEquals(6, last(PrintRun.run(PrintRun.startedPrint())));
        List<String> names = emulator.getCommandNames();
        assertTrue(names.toString(), names.contains("trfvinit") && !names.contains("trline"));
        assertFalse(emulator.isTransactionOpen());
    }

    private static int last(List<Intent> states) {
        // An empty list makes get(-1) throw rather than return a code.
        return PrintRun.codes(states).get(states.size() - 1);
    }

    /** The commands came in this order, others between them allowed. */
    private static void assertSequence(List<String> names, String... sequence) {
        // For names [trinit, x, trline, trend] and sequence trinit, trline, trend: trinit is found
        // at 0 and from becomes 1. trline is at 1 in the sublist, so from becomes 3, and trend is
        // at 0 there, so from becomes 4.
        int from = 0;
        for (String name : sequence) {
            // Searching only the sublist after the last match makes the order count, and a
            // repeated name must occur again further on.
            int at = names.subList(from, names.size()).indexOf(name);
            assertTrue(names + " lacks " + name + " in order", at >= 0);
            from += at + 1;
        }
    }
}
