package print;

import android.content.Intent;
import android.os.Bundle;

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
import java.util.Date;

import activities.FragmentHostActivity;
import activities.PreferenceActivity;
import app.ui.ClientAccountsFragment;
import content.ReportLoader;
import content.TransactionCursorLoader;
import data.Report;
import data.ReportFilter;
import data.TableSpec;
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
 * settings, the sales report and its detail for one line, and a client's account list.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportPrintTest {

    private NetworkPrinter printer;

    @Before
    public void setUp() throws Exception {
        reset();
        printer = PrintRun.networkPrinter();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    private String printed() throws InterruptedException {
        assertTrue(printer.awaitJobs(1, 5000));
        return printer.getLastText(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void testPageFromPrinterSettings() throws Exception {
        PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        preferences.selectPreference(R.id.menu_item_printers);
        FragmentHostActivity screen = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(preferences).getNextStartedActivity()).setup().get();
        idle();
        screen.getSupportFragmentManager().findFragmentByTag("fragment:preference")
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_test_page));

        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        String text = printed();
        assertTrue(text, text.contains("123456789|123456789|"));
        assertTrue(text, text.contains("ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
    }

    @Test
    public void salesReport() throws Exception {
        sql("INSERT INTO repozytorium (id, idklienta, typ, utworzony, netto, brutto, kasa) VALUES ('FK/1', 'K1', 'FK', datetime('now', 'localtime'), 100, 123, 123)");
        sql("INSERT INTO repozytorium (id, idklienta, typ, utworzony, netto, brutto, kasa) VALUES ('FK/2', 'K1', 'FK', datetime('now', 'localtime'), 50, 61.5, 0)");
        ReportLoader loader = new ReportLoader(context());
        loader.setDateRange(new Date(), new Date());
        Report report = loader.loadInBackground();

        Intent intent = new Intent("esale.intent.action.printer.PRINT", null, context(), PrintingService.class)
                .putExtra("esale.intent.extra.PRINTER_TYPE", PrintType.MAIN)
                .putExtra("esale.intent.extra.PRINTABLE", report);
        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(intent)));
        String text = printed();
        assertTrue(text, text.contains("184.50"));
    }

    @Test
    public void detailedReportOfOneSalesLine() throws Exception {
        sql("INSERT INTO repozytorium (id, idklienta, typ, utworzony, netto, brutto, kasa, nazwa1klienta) VALUES ('FK/1', 'K1', 'FK', datetime('now', 'localtime'), 100, 123, 123, 'Alpha Ltd')");
        sql("INSERT INTO repozytorium (id, idklienta, typ, utworzony, netto, brutto, kasa, nazwa1klienta) VALUES ('PR/5', 'K2', 'PR', datetime('now', 'localtime'), 10, 12.3, 12.3, 'Beta Ltd')");
        ReportLoader reportLoader = new ReportLoader(context());
        Date today = new Date();
        reportLoader.setDateRange(today, today);
        ReportFilter invoices = new ReportFilter(reportLoader.loadInBackground().getLines().get(0), today, today);
        TransactionCursorLoader rows = new TransactionCursorLoader(context());
        rows.setTable(TableSpec.forTable("repozytorium"));
        rows.setFilter(invoices);
        rows.loadInBackground().close();

        Intent intent = new Intent("esale.intent.action.printer.PRINT", null, context(), PrintingService.class)
                .putExtra("esale.intent.extra.PRINTABLE", invoices); // no printer type: the one that takes it
        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(intent)));
        String text = printed();
        assertTrue(text, text.contains("FK/1"));
        assertFalse(text, text.contains("PR/5"));
        assertTrue(text, text.contains("123.00"));
    }

    @Test
    public void clientAccountListFromAccountsScreen() throws Exception {
        sql("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES ('K1', 'Alpha', 'Alpha Ltd', 1)");
        sql("INSERT INTO rozrachunki (idklienta, iddokumentu, typ, datawyst, dataplat, dozaplaty) VALUES ('K1', 'FK/3/2024', 'FK', '2024-03-01', '2024-03-15', 120.5)");
        sql("INSERT INTO rozrachunki (idklienta, iddokumentu, typ, datawyst, dataplat, dozaplaty) VALUES ('K1', 'FK/9/2024', 'FK', '2024-04-01', '2024-04-15', 30)");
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
        dialogArgs.putLong("id", db().queryLong("SELECT rowid FROM klienci WHERE id = 'K1'"));
        PrintParamsDialog dialog = new PrintParamsDialog();
        dialog.setArguments(dialogArgs);
        dialog.show(accounts.getChildFragmentManager(), "dialog:printParamsAccounts");
        idle();
        dialog.getView().findViewById(R.id.button1).performClick();
        idle();

        assertEquals(Arrays.asList(2, 3, 5), PrintRun.codes(PrintRun.run(PrintRun.startedPrint())));
        String text = printed();
        assertTrue(text, text.contains("Alpha Ltd"));
        assertTrue(text, text.contains("FK/3/2024") && text.contains("FK/9/2024"));
        assertTrue(text, text.contains("150.50"));
    }
}
