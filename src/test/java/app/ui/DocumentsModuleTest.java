/*
 * Robolectric tests of the documents and history modules, opened from the launcher's module menu.
 * setUp resets the database, adds clients K1 and K2 and two sent ZA documents through the document
 * helper, then starts MainActivity. Tests open a module with ListScreen.openModule, read its rows
 * as pipe-joined texts, and drive long taps, selection-mode items and dialogs. Robolectric only
 * records started activities, so startedActivity builds the activity from the recorded intent. Two
 * tests build DetailsActivity directly from the extras it reads.
 */
package app.ui;

import static app.ui.ListScreen.actionItem;
import static app.ui.ListScreen.dialog;
import static app.ui.ListScreen.menu;
import static app.ui.ListScreen.openModule;
import static app.ui.ListScreen.row;
import static app.ui.ListScreen.rows;
import static app.ui.ListScreen.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import activities.DetailsActivity;
import activities.MainActivity;
import testing.Screen;
import testing.TestSupport;

/**
 * The documents and history modules, opened from the module menu of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsModuleTest {

    /**
     * Kept beside the activity so a test can recreate it, as the status-filter test does to mimic
     * a rotation.
     */
    private ActivityController<MainActivity> launcher;
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1) VALUES ('K1', 'ALFA', 'Alfa Sp')");
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1) VALUES ('K2', 'BETA', 'Beta Sp')");
        document(1, "ZA/1", "K1", 0);
        // ZA/2 for K2 is the only document with odbrutta 1, which the gross-price predefined
        // filter later singles out.
        document(2, "ZA/2", "K2", 1);
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        main = launcher.get();
    }

    /** A sent order (flag 1) of 12.30; gross 1 marks one priced from gross prices. */
    private static void document(long rowId, String id, String client, int gross) {
        // rowId fills _id, numer and the day digit of utworzony, so a higher rowId is created
        // later and lists first. The single appended digit keeps the timestamp valid only for
        // rowId 1 to 9.
        TestSupport.sql("INSERT INTO dokumenty (_id, id, idklienta, typ, numer, flagi, utworzony, netto, vat, brutto, odbrutta)"
                + " VALUES (?, ?, ?, 'ZA', ?, 1, ?, 10, 2.3, 12.3, ?)", rowId, id, client, rowId, "2024-03-0" + rowId + " 10:00:00", gross);
    }

    /** The activity the last one started, running. */
    private FragmentActivity startedActivity(Class<? extends FragmentActivity> type) {
        // Robolectric records started intents instead of running them; this call takes the next
        // recorded one off the queue.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        FragmentActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the new activity's posted work and loaders run before its fragments are read.
        TestSupport.idle();
        return activity;
    }

    @Test
    public void documentsListShowsTheDocuments() {
        Fragment documents = openModule(main, R.id.menu_item_modules_documents);
        List<String> rows = rows(documents);
        assertEquals(rows.toString(), 2, rows.size());
        // the newest first
        assertTrue(rows.toString(), rows.get(0).contains("Beta Sp") && rows.get(0).contains("ZA/2"));
        assertTrue(rows.toString(), rows.get(1).contains("Alfa Sp") && rows.get(1).contains("ZA/1"));
    }

    @Test
    public void searchNarrowsTheList() {
        Fragment documents = openModule(main, R.id.menu_item_modules_documents);
        ((EditText) documents.getView().findViewById(R.id.filter_text)).setText("bet");
        // Typing restarts the list's loader; 'bet' matches only Beta Sp, so one row remains.
        waitForList(documents);
        List<String> rows = rows(documents);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("ZA/2"));
    }

    @Test
    public void predefinedFilterNarrowsTheList() {
        Fragment documents = openModule(main, R.id.menu_item_modules_documents);
        // Opens the predefined-filter dialog, which the next line looks up under its tag.
        documents.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_predefined_filters));
        ListView filters = (ListView) dialog(documents, "dialog:predefinedFilters").getDialog().findViewById(R.id.list);
        // the second predefined filter: documents priced from gross prices
        filters.performItemClick(filters.getChildAt(1), 1, filters.getItemIdAtPosition(1));
        waitForList(documents);
        List<String> rows = rows(documents);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("ZA/2"));
        // removing the filter shows all again
        documents.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_remove_filter));
        waitForList(documents);
        assertEquals(2, rows(documents).size());
    }

    @Test
    public void statusFilterNarrowsTheListAndSurvivesRotation() {
        // ZA/1 alone gets status -1; the status template is expected to keep only it.
        TestSupport.sql("UPDATE dokumenty SET status = -1 WHERE _id = 1");
        Fragment documents = openModule(main, R.id.menu_item_modules_documents);
        menu(main, documents, R.id.menu_item_status_template);
        assertEquals(1, rows(documents).size());
        // the screen turned, then a search both clients match: the template only, still
        documents = launcher.recreate().get().getSupportFragmentManager().findFragmentByTag("fragment:module");
        ((EditText) documents.getView().findViewById(R.id.filter_text)).setText("sp");
        // 'sp' matches both Alfa Sp and Beta Sp, so a single ZA/1 row shows that the template
        // outlived recreate and combines with the search.
        waitForList(documents);
        List<String> rows = rows(documents);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("ZA/1"));
    }

    @Test
    public void removingADocumentAsksAndRemovesIt() {
        DocumentsFragment documents = (DocumentsFragment) openModule(main, R.id.menu_item_modules_documents);
        // Row 0 is ZA/2, the newest. The long click opens the selection mode with it selected, and
        // actionItem then reaches that mode by reflection.
        assertTrue(documents.onItemLongClick(null, row(documents, 0)));
        actionItem(main, R.id.menu_item_remove);
        // button1 is the dialog's positive answer, confirming the removal.
        dialog(documents, "dialog:remove").getDialog().findViewById(R.id.button1).performClick();
        waitForList(documents);
        // The table loses ZA/2 as well as the list, and ZA/1 stays.
        assertEquals(0, TestSupport.db().queryInt("SELECT count(*) FROM dokumenty WHERE id = 'ZA/2'"));
        assertEquals(1, TestSupport.db().queryInt("SELECT count(*) FROM dokumenty"));
        List<String> rows = rows(documents);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("ZA/1"));
        // and the module menu counts one document
        assertEquals("1", ((TextView) MenuItemCompat.getActionView(main.navigationView.getMenu()
                .findItem(R.id.menu_item_modules_documents))).getText().toString());
    }

    @Test
    public void removalRefusedForNoAnswerAFiscalAndALinkedDocument() {
        // A third document for K1; flagi 0 below makes it unsent, unlike the helper's value of 1.
        document(3, "ZA/3", "K1", 0);
        TestSupport.sql("UPDATE dokumenty SET flagi = 0 WHERE _id = 3");
        // ZA/1's flagi 2 and the link on the next line, which points at ZA/3, give the two refusal
        // cases.
        TestSupport.sql("UPDATE dokumenty SET flagi = 2 WHERE _id = 1");
        TestSupport.sql("INSERT INTO dokumenty_powiazania (uiddokumentu, uidpowiazania) VALUES (2, 3)");
        DocumentsFragment documents = (DocumentsFragment) openModule(main, R.id.menu_item_modules_documents);
        // rows: ZA/3, ZA/2, ZA/1; "No" keeps the sent ZA/2
        assertTrue(documents.onItemLongClick(null, row(documents, 1)));
        actionItem(main, R.id.menu_item_remove);
        // button2 is the negative answer: nothing is removed and the selection mode stays open.
        dialog(documents, "dialog:remove").getDialog().findViewById(R.id.button2).performClick();
        TestSupport.idle();
        // With the mode still open, this tap takes ZA/2 out of the selection, leaving it untouched
        // by the later removal.
        documents.onItemClick(null, row(documents, 1));
        // ZA/3 (another links to it) and ZA/1 (fiscal) are refused
        assertTrue(documents.onItemLongClick(null, row(documents, 0)));
        // Adds ZA/1 to the selection next to ZA/3.
        documents.onItemClick(null, row(documents, 2));
        actionItem(main, R.id.menu_item_remove);
        dialog(documents, "dialog:remove").getDialog().findViewById(R.id.button1).performClick();
        TestSupport.idle();
        // The confirmation reports zero removals, read from the whole window's text.
        assertTrue(Screen.text(main.getWindow().getDecorView()).contains("0 documents removed"));
        // All three rows stay in the table.
        assertEquals(3, TestSupport.db().queryInt("SELECT count(*) FROM dokumenty"));
    }

    @Test
    public void detailsShowHeaderAndLines() {
        TestSupport.sql("INSERT INTO towary (id, skrot, nazwa) VALUES ('T1', 'MLEKO', 'Mleko 1l')");
        // One line on ZA/2 (_id 2), with quantity 3 and uidtowaru looked up from the product's
        // _id.
        TestSupport.sql("INSERT INTO pozycje (uiddokumentu, uidtowaru, idtowaru, ilosc, cenan, cenab)"
                + " VALUES (2, (SELECT _id FROM towary WHERE id = 'T1'), 'T1', 3, 4.1, 5.04)");
        DocumentsFragment documents = (DocumentsFragment) openModule(main, R.id.menu_item_modules_documents);
        assertTrue(documents.onItemLongClick(null, row(documents, 0)));
        actionItem(main, R.id.menu_item_details);
        // The Details action starts DetailsActivity, rebuilt here from its recorded intent.
        FragmentActivity details = startedActivity(DetailsActivity.class);
        // Fragment 0 is the header page and fragment 1 the lines page, as the checks below expect.
        String header = Screen.text(details.getSupportFragmentManager().getFragments().get(0).getView());
        assertTrue(header, header.contains("ZA/2") && header.contains("Beta Sp"));
        Fragment lines = details.getSupportFragmentManager().getFragments().get(1);
        waitForList(lines);
        String rows = rows(lines).toString();
        // The line shows both the product's nazwa and its skrot.
        assertTrue(rows, rows.contains("Mleko 1l") && rows.contains("MLEKO"));
    }

    @Test
    public void detailsDocumentsPageListsTheDocumentsItLinks() {
        document(3, "ZA/3", "K1", 0);
        // ZA/2 links to ZA/1, and ZA/3 links to ZA/2. Only the link from ZA/2 should appear, so
        // the page lists ZA/1 alone and not ZA/3.
        TestSupport.sql("INSERT INTO dokumenty_powiazania (uiddokumentu, uidpowiazania) VALUES (2, 1)");
        TestSupport.sql("INSERT INTO dokumenty_powiazania (uiddokumentu, uidpowiazania) VALUES (3, 2)");
        Bundle data = new Bundle();
        // esale:ID carries ZA/2's _id; the details activity is built straight from the extras it
        // reads, without a tap on a list.
        data.putLong("esale:ID", 2);
        FragmentActivity details = Robolectric.buildActivity(DetailsActivity.class, new Intent(main, DetailsActivity.class)
                .putExtra("com.mayer.esale3.extra.DETAILS", 2).putExtra("com.mayer.esale3.extra.DATA", data)).setup().get();
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(2);
        // Paging to position 2 creates its fragment only once the main looper runs.
        TestSupport.idle();
        Fragment linked = null;
        // The page is found by its type, so the test does not depend on the fragment manager's
        // order.
        for (Fragment page : details.getSupportFragmentManager().getFragments())
            if (page instanceof DocumentsListFragment)
                linked = page;
        assertNotNull(linked);
        waitForList(linked);
        List<String> rows = rows(linked);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("ZA/1"));
    }

    @Test
    public void historyListAndAHistoryDocument() {
        TestSupport.sql("INSERT INTO towary (id, skrot, nazwa) VALUES ('T1', 'MLEKO', 'Mleko 1l')");
        // Two historia lines of the same document FV/7: 2 × 1.5 plus 1 × 4 gives the 7.0 the
        // details text must contain.
        TestSupport.sql("INSERT INTO historia (idklienta, idtowaru, data, ilosc, cena, iddokumentu, typdokumentu, uwagi)"
                + " VALUES ('K1', 'T1', '2024-02-01', 2, 1.5, 'FV/7', 'FK', 'pilne')");
        TestSupport.sql("INSERT INTO historia (idklienta, idtowaru, data, ilosc, cena, iddokumentu, typdokumentu, uwagi)"
                + " VALUES ('K1', 'T1', '2024-02-01', 1, 4, 'FV/7', 'FK', 'pilne')");
        DocumentHistoryFragment history = (DocumentHistoryFragment) openModule(main, R.id.menu_item_modules_history);
        List<String> rows = rows(history);
        // The two lines appear as one row for document FV/7.
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("FV/7") && rows.get(0).contains("Alfa Sp"));
        // The history list opens details on a plain tap, not through a selection-mode action.
        history.onItemClick(null, row(history, 0));
        FragmentActivity details = startedActivity(DetailsActivity.class);
        String text = Screen.text(details.getSupportFragmentManager().getFragments().get(0).getView());
        assertTrue(text, text.contains("FV/7") && text.contains("Alfa Sp") && text.contains("7.0") && text.contains("pilne"));
    }

    /** The lines of a client's turnover record (details 11, opened behind the licence gate of the turnover list). */
    @Test
    public void itemHistoryListsTheLinesOfATurnoverRecord() {
        // Quantity 1 and price 2 are fixed; only client, product, date and document vary.
        String insert = "INSERT INTO historia (idklienta, idtowaru, data, ilosc, cena, iddokumentu, typdokumentu) VALUES (?, ?, ?, 1, 2, ?, 'FK')";
        TestSupport.sql(insert, "K1", "T1", "2024-02-01", "FV/7");
        // K1 with T1 has two records, FV/7 and FV/8. The T2 line and the K2 line each share only
        // one of client and product with them, so they must stay out.
        TestSupport.sql(insert, "K1", "T1", "2024-02-05", "FV/8");
        TestSupport.sql(insert, "K1", "T2", "2024-02-05", "FV/8");
        TestSupport.sql(insert, "K2", "T1", "2024-02-06", "FV/9");
        Bundle data = new Bundle();
        // The turnover record's _id is read from historia_obroty_list for the K1 and T1 pair and
        // passed as esale:ID.
        data.putLong("esale:ID", TestSupport.db().queryLong("SELECT _id FROM historia_obroty_list WHERE idklienta = 'K1' AND idtowaru = 'T1'"));
        data.putChar("esale:OBJECT", 'C');
        FragmentActivity details = Robolectric.buildActivity(DetailsActivity.class, new Intent(main, DetailsActivity.class)
                .putExtra("com.mayer.esale3.extra.DETAILS", 11).putExtra("com.mayer.esale3.extra.DATA", data)).setup().get();
        // Lets the details page create its list before it is waited on.
        TestSupport.idle();
        Fragment lines = details.getSupportFragmentManager().getFragments().get(0);
        waitForList(lines);
        String rows = rows(lines).toString();
        assertEquals(rows, 2, rows(lines).size());
        assertTrue(rows, rows.contains("FV/7") && rows.contains("FV/8"));
    }
}
