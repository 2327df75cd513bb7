package print;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import activities.MainActivity;
import app.ui.DocumentsFragment;
import app.ui.PrinterSettingsFragment;
import app.ui.SettingsScreens;
import data.TransactionDocument;
import dialogs.PrintParamsDialog;
import printer.NetworkPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.context;
import static testing.TestSupport.db;
import static testing.TestSupport.idle;
import static testing.TestSupport.preferences;
import static testing.TestSupport.reset;
import static testing.TestSupport.sql;

/**
 * A saved document printed from the documents list: the print dialog's OK starts the printing
 * service, which sends the printout to the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentPrintTest {

    /**
     * Stays null in the USB and PDF tests, and in the failing-printer tests until the printer
     * comes back; tearDown closes whatever was assigned last.
     */
    private NetworkPrinter printer;

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        if (printer != null)
            printer.close();
    }

    /** A saved document of 2 x Green Tea at 10.00 net, 23% VAT, made today. Returns its rowid. */
    static long seedDocument(String type, String id) {
        sql("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES ('K1', 'Alpha', 'Alpha Ltd', 13)");
        sql("INSERT INTO towary (id, skrot, nazwa, jm, vatstawka, cena) VALUES ('T1', 'Tea', 'Green Tea', 'szt', 23, 10)");
        // The amounts follow from the line. Net is 2 x 10 = 20, the gross unit price is 10 x 1.23
        // = 12.3, and the gross total is 2 x 12.3 = 24.6, which the tests read back as "To pay:
        // 24.60". The creation time is the local now, so the document counts as made today.
        sql("INSERT INTO dokumenty (id, idklienta, idplatnika, idnabywcy, typ, numer, utworzony, typplat, dniplat, odbrutta, netto, brutto) "
                + "VALUES (?, 'K1', 'K1', 'K1', ?, 7, datetime('now', 'localtime'), 'P', 14, 0, 20, 24.6)", id, type);
        // The rowid is looked up by the textual id, then used as the line's document key and
        // returned for the print dialog.
        long rowId = db().queryLong("SELECT rowid FROM dokumenty WHERE id = ?", id);
        // The line finds its product through a subquery on towary, so the product insert above
        // must come first.
        sql("INSERT INTO pozycje (uiddokumentu, uidtowaru, idtowaru, ilosc, cena, cenan, cenab, wartoscn, wartoscb, vatstawka, jm) "
                + "VALUES (?, (SELECT _id FROM towary WHERE id = 'T1'), 'T1', 2, 10, 10, 12.3, 20, 24.6, 23, 'szt')", rowId);
        return rowId;
    }

    /** Invoice FK/8/2024, the header of the seeded one without lines. Returns its rowid. */
    private static long secondInvoice() {
        // INSERT ... SELECT copies the seeded invoice's header columns with a new id and numer 8,
        // so seedDocument must have run first; without that row nothing is inserted. No pozycje
        // rows are added for this document.
        sql("INSERT INTO dokumenty (id, idklienta, idplatnika, idnabywcy, typ, numer, utworzony, typplat, dniplat, netto, brutto) "
                + "SELECT 'FK/8/2024', idklienta, idplatnika, idnabywcy, typ, 8, utworzony, typplat, dniplat, netto, brutto FROM dokumenty WHERE id = 'FK/7/2024'");
        // Looked up by _id, where seedDocument uses rowid; either value goes straight into the
        // print dialog's ids.
        return db().queryLong("SELECT _id FROM dokumenty WHERE id = 'FK/8/2024'");
    }

    /** The print dialog the documents list opens for the ids (past its licence check), confirmed with OK. */
    static void printFromDocumentsList(long... rowIds) {
        // setup() takes the activity through create, start and resume, so the navigation view
        // exists before a module is chosen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectModule(main.navigationView, R.id.menu_item_modules_documents);
        // idle lets the fragment transaction from selectModule commit; without it the lookup by
        // tag below finds nothing.
        idle();
        DocumentsFragment documents = (DocumentsFragment) main.getSupportFragmentManager().findFragmentByTag("fragment:module");
        Bundle args = new Bundle();
        args.putLongArray("ids", rowIds);
        // The dialog is built directly with the ids in its arguments and shown in the list's child
        // fragment manager, so the list is its host.
        PrintParamsDialog dialog = new PrintParamsDialog();
        dialog.setArguments(args);
        dialog.show(documents.getChildFragmentManager(), "dialog:printParams");
        // This second idle creates the dialog's view; getView returns null before that.
        idle();
        // Clicking OK only records a service start on the shadow application, so nothing prints
        // until a test reads that start with PrintRun.startedPrint and runs the service.
        dialog.getView().findViewById(R.id.button1).performClick();
        idle();
    }

    /** The main printer on the network, switched off (a port nothing listens on). */
    private static void unreachablePrinter() throws Exception {
        int closedPort;
        // Port 0 asks for any free port, and try-with-resources closes the socket at once, leaving
        // a port number with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // delay-copy 1 matches PrintRun.networkPrinter, so a later retry runs through without
        // waiting for Continue.
        preferences().edit().putString("printer:interface", "NETWORK").putString("printer:network-address", "127.0.0.1")
                .putInt("printer:port", closedPort).putInt("printer:delay-copy", 1).commit();
    }

    /** "Retry" on the print error notification. */
    private static void tapRetry() throws Exception {
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The error notification's first action carries the retry PendingIntent. Sending it
        // records a new service start, which the next PrintRun.startedPrint picks up.
        shadowOf(notifications).getNotification(R.id.notify_printing_error).actions[0].actionIntent.send();
    }

    @Test
    public void invoiceFromDocumentsListReachesPrinter() throws Exception {
        printer = PrintRun.networkPrinter();
        printFromDocumentsList(seedDocument("FK", "FK/7/2024"));

        List<Intent> states = PrintRun.run(PrintRun.startedPrint());

        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(states));
        assertTrue(printer.awaitJobs(1, 5000));
        // ISO-8859-1 maps each byte to one char, so control bytes stay in the string and plain
        // text matches as written.
        String text = printer.getLastText(StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("INVOICE"));
        assertTrue(text, text.contains("FK/7/2024"));
        assertTrue(text, text.contains("Green Tea"));
        assertTrue(text, text.contains("To pay: 24.60"));
    }

    /** A cash receipt of 1,250,000.00 on a 58 mm (32-column) printer: the wide amount is carried onto the next line. */
    @Test
    public void largeAmountInWideLettersWrapsOnANarrowPrinter() throws Exception {
        printer = PrintRun.networkPrinter();
        // 32 columns is the width of a 58 mm roll; the document type KP and the rozliczenia row
        // below supply the cash amount.
        preferences().edit().putInt("printer:page-width", 32).commit();
        long rowId = seedDocument("KP", "KP/7/2024");
        // The rozliczenia row hangs off the document by the rowid seedDocument returned.
        sql("INSERT INTO rozliczenia (uiddokumentu, kwota) VALUES (?, 1250000)", rowId);
        printFromDocumentsList(rowId);

        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        assertTrue(printer.awaitJobs(1, 5000));
        String text = printer.getLastText(StandardCharsets.ISO_8859_1);
        // The amount breaks with CRLF after 1250000.0, and its last digit goes onto a line of its
        // own.
        assertTrue(text, text.contains("Paid in cash: 1250000.0\r\n0\r\n"));
    }

    /** A phone with USB accessory support and no USB host prints through the accessory: the printer settings keep USB as it (-1). */
    @Test
    public void invoiceReachesTheUsbAccessoryOfAPhoneWithoutUsbHost() throws Exception {
        // The accessory feature is switched on before the printer settings screen opens.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_ACCESSORY, true);
        PrinterSettingsFragment screen = SettingsScreens.open(R.id.menu_item_printers);
        // Index 4 is the USB entry of the interface list; the two asserts check what picking it
        // stored.
        SettingsScreens.pick(screen, "printer:interface", 4); // USB
        assertEquals("USB", preferences().getString("printer:interface", null));
        assertEquals(-1, preferences().getInt("printer:usb-interface", 0));
        preferences().edit().putInt("printer:delay-copy", 1).commit();

        UsbManager usb = (UsbManager) context().getSystemService(Context.USB_SERVICE);
        UsbAccessory accessory = new UsbAccessory("Maker", "Printer", null, "1", null, "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        // The accessory is both attached and granted, so the shadowed UsbManager lists it and
        // reports permission for it.
        shadowOf(usb).grantPermission(accessory);
        // The accessory's end: the file the shadow opens for it
        File end = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
        // createNewFile must return true, so the file is new and afterwards holds only this
        // print's bytes.
        assertTrue(end.createNewFile());
        printFromDocumentsList(seedDocument("FK", "FK/7/2024"));

        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        // The file is read only after run has seen the service stop itself.
        String text = new String(Files.readAllBytes(end.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("FK/7/2024") && text.contains("To pay: 24.60"));
    }

    @Test
    public void selectedDocumentsPrintOneAfterTheOther() throws Exception {
        printer = PrintRun.networkPrinter();
        printFromDocumentsList(seedDocument("FK", "FK/7/2024"), secondInvoice());

        // Both starts go to one service instance, which handles them in turn. run returns once
        // stopSelf has been called with the second start id.
        List<Intent> states = PrintRun.run(PrintRun.startedPrint(), PrintRun.startedPrint());

        assertEquals(Arrays.asList(2, 3, 5, 2, 3, 5), PrintRun.codes(states));
        // Only the last one tells that printing has finished
        assertFalse(states.get(2).getBooleanExtra("esale.intent.extra.FINISHED", true));
        // Each default is the opposite of the expected value, so a missing extra also fails the
        // assert.
        assertTrue(states.get(5).getBooleanExtra("esale.intent.extra.FINISHED", false));
        assertTrue(printer.awaitJobs(2, 5000));
        // The first seeded invoice must arrive as the first job and the copied one as the second.
        assertTrue(new String(printer.getJobs().get(0), StandardCharsets.ISO_8859_1).contains("FK/7/2024"));
        assertTrue(new String(printer.getJobs().get(1), StandardCharsets.ISO_8859_1).contains("FK/8/2024"));
    }

    @Test
    public void pdfWrittenForDocument() throws Exception {
        preferences().edit().putString("pdf:interface", "APPLICATION").commit();
        long rowId = seedDocument("FK", "FK/7/2024");
        // The PDF printer is offered by licence only: the intent the documents list sends for it
        TransactionDocument document = db().getDocumentByRowId(rowId);
        // Items are loaded before the document goes into the PRINTABLE extra, so the PDF can carry
        // its line.
        db().loadDocumentItems(document);
        Intent intent = new Intent("esale.intent.action.printer.PRINT", null, context(), PrintingService.class)
                .putExtra("esale.intent.extra.PRINTER_TYPE", PrintType.PDF)
                .putExtra("esale.intent.extra.JOB_TITLE", document.id)
                .putExtra("esale.intent.extra.COPIES", 1)
                .putExtra("esale.intent.extra.PRINTABLE", document);

        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(intent)));
        // The service's output is read from print/print.pdf under the cache directory. ISO-8859-1
        // keeps one char per byte, so the header, the trailer and the text can be searched in the
        // raw bytes.
        String pdf = new String(Files.readAllBytes(new File(context().getCacheDir(), "print/print.pdf").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.trim().endsWith("%%EOF"));
        assertTrue(pdf.contains("FK/7/2024"));
        assertTrue(pdf.contains("Green Tea"));
    }

    @Test
    public void unreachablePrinterFailsAndItsRetryPrintsAgain() throws Exception {
        unreachablePrinter();
        // Two copies make the retried job carry the document twice.
        preferences().edit().putInt("printer:copies", 2).commit();
        printFromDocumentsList(seedDocument("FK", "FK/7/2024"));

        List<Intent> states = PrintRun.run(PrintRun.startedPrint());
        // The failed run ends after two states, the second carrying the ERROR extra.
        assertEquals(Arrays.asList(2, 6), PrintRun.codes(states));
        assertNotNull(states.get(1).getSerializableExtra("esale.intent.extra.ERROR"));

        // The printer is back
        printer = PrintRun.networkPrinter();
        tapRetry();

        // With two copies, state 3 appears twice before the final state.
        assertEquals(Arrays.asList(2, 3, 3, 5), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        assertTrue(printer.awaitJobs(1, 5000));
        String text = printer.getLastText(StandardCharsets.ISO_8859_1);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the id's
        // occurrences: two copies give three pieces, and the count is 2.
        assertEquals(text, 2, text.split("FK/7/2024", -1).length - 1);
    }

    @Test
    public void copiesWaitForContinueAndCancelStopsTheRest() throws Exception {
        printer = PrintRun.networkPrinter();
        // delay-copy 0 makes each further copy wait for the notification's Continue action; three
        // copies are asked for.
        preferences().edit().putInt("printer:delay-copy", 0).putInt("printer:copies", 3).commit();
        printFromDocumentsList(seedDocument("FK", "FK/7/2024"));
        // A one-element array lets the anonymous callback count waits. The first wait taps
        // Continue and the second taps Cancel.
        final int[] waits = { 0 };

        List<Intent> states = PrintRun.run(new PrintRun.OnState() {
            @Override
            public void on(Intent state) throws Exception {
                // The callback runs on the test thread inside PrintRun.run, and tapAction blocks
                // until the worker thread is parked, so the tap arrives while the worker waits.
                if (state.getIntExtra("esale.intent.extra.STATE", 0) == 4)
                    PrintRun.tapAction(waits[0]++ == 0 ? R.string.button_continue : R.string.button_cancel);
            }
        }, PrintRun.startedPrint());

        // Cancel at the second wait ends the run with state 7 after two copies were sent, so the
        // third copy is never printed.
        assertEquals(Arrays.asList(2, 3, 4, 3, 4, 7), PrintRun.codes(states));
        // The first wait state must announce a next copy.
        assertTrue(states.get(2).getBooleanExtra("esale.intent.extra.NEXT_COPY", false));
        assertTrue(printer.awaitJobs(1, 5000));
        String text = printer.getLastText(StandardCharsets.ISO_8859_1);
        // Both sent copies arrive in one job, so the id appears twice.
        assertEquals(2, text.split("FK/7/2024", -1).length - 1);
    }

    @Test
    public void retryResendsTheLatestFailedJob() throws Exception {
        unreachablePrinter();
        long first = seedDocument("FK", "FK/7/2024"), second = secondInvoice();
        printFromDocumentsList(first);
        // Each document fails in its own service run before the printer comes back.
        assertEquals(Arrays.asList(2, 6), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        printFromDocumentsList(second);
        assertEquals(Arrays.asList(2, 6), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));

        printer = PrintRun.networkPrinter();
        tapRetry();

        // One retry gives a single run of three states, and the job holds the second document's
        // id.
        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        assertTrue(printer.awaitJobs(1, 5000));
        String text = printer.getLastText(StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("FK/8/2024"));
    }
}
