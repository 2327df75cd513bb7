/*
 * Robolectric tests of the merchandise module. setUp seeds four products whose stock, dyspozycja,
 * type and turnover history make each one match a different catalogue filter, plus client 42 and
 * two named price levels; openCatalogue then starts MainActivity and opens the module. Tests read
 * rows through ListScreen, toggle options-menu filters and tap products. They then follow the
 * details screen or document editor the tap starts by rebuilding it from the recorded intent. A
 * prompt's answer is posted before the tap so it runs once the dialog is up.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import activities.DetailsActivity;
import activities.MainActivity;
import activities.TransactionActivity;
import data.DocumentItem;
import data.DocumentType;
import data.TransactionDocument;
import app.util.Analytics;
import testing.Screen;
import testing.TestSupport;

/**
 * The merchandise module, opened from the module list of the launcher: the catalogue, its filters,
 * a product's prices, and the quick document it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchandiseModuleTest {

    /**
     * Set only by openCatalogue, which every test calls before option or an intent lookup reads
     * it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.reset();
        Analytics.init(TestSupport.context());
        String product = "INSERT INTO towary (id, skrot, nazwa, typ, stan, dyspozycja, vatstawka, cena, cena1, cenaz, cenam) VALUES (?, ?, ?, ?, ?, ?, 23, ?, ?, ?, ?)";
        // T1 has stock 12 and all four prices, cena 3.2, cena1 2.9, cenaz 2.1 and cenam 2.5, which
        // come back as the four price rows.
        TestSupport.sql(product, "T1", "MLEKO", "Mleko 1l", 0, 12, 0, 3.2, 2.9, 2.1, 2.5);
        // T2 alone has a nonzero dyspozycja, 4, so only Chleb passes the disposed filter.
        TestSupport.sql(product, "T2", "CHLEB", "Chleb", 0, 0, 4, 4.5, 0, 0, 0);
        TestSupport.sql(product, "T3", "KAWA", "Kawa", 0, 0, 0, 21, 0, 0, 0);
        // T4 is type 2 with stock 5: it passes the available filter next to T1 but is refused for
        // a quick document.
        TestSupport.sql(product, "T4", "KOSZ", "Kosz", 2, 5, 0, 9, 0, 0, 0);
        // The only historia row, for T3, makes Kawa the one product with turnover.
        TestSupport.sql("INSERT INTO historia (idklienta, idtowaru, data, ilosc, cena) VALUES ('42', 'T3', '2024-02-01', 1, 21)");
        // rola starts at 1; the last test sets it to 4 to make the client no longer a recipient.
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES ('42', 'ALFA', 'Alfa Sp', 1)");
        // Level ids 0 and 1 give the names Detal and Hurt shown beside cena and cena1.
        TestSupport.sql("INSERT INTO ceny (id, nazwa) VALUES (0, 'Detal'), (1, 'Hurt')");
    }

    private Fragment openCatalogue() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ListScreen.openModule(main, R.id.menu_item_modules_merchandise);
    }

    /** A tap on an item of the options menu. */
    private void option(Fragment catalogue, int itemId) {
        // Each filter item toggles, so a second call turns the filter off again.
        assertTrue(main.optionsMenu.performIdentifierAction(itemId, 0));
        ListScreen.waitForList(catalogue);
    }

    private static String names(Fragment catalogue) {
        StringBuilder names = new StringBuilder();
        // The row's first text, up to the first '|', is the name; a row without '|' would make
        // substring throw.
        for (String row : ListScreen.rows(catalogue))
            names.append(names.length() > 0 ? "," : "").append(row.substring(0, row.indexOf('|')));
        return names.toString();
    }

    /** The user's answer to the modal question. */
    private static Runnable answer(int button) {
        // Meant to be posted before the tap, so it clicks a button on the latest alert dialog once
        // the tap's question shows.
        return () -> ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void catalogueListsTheGoodsAndItsFiltersNarrowIt() {
        Fragment catalogue = openCatalogue();
        List<String> rows = ListScreen.rows(catalogue);
        assertEquals(rows.toString(), 4, rows.size());
        // name, code, stock, VAT rate, price
        assertEquals("Mleko 1l|MLEKO|12|23|3.2", rows.get(0));

        // Each filter is switched off before the next one is switched on, so each check sees one
        // filter alone.
        option(catalogue, R.id.menu_item_show_available_merchandise);
        assertEquals("Mleko 1l,Kosz", names(catalogue));
        option(catalogue, R.id.menu_item_show_available_merchandise);
        option(catalogue, R.id.menu_item_show_disposed_merchandise);
        assertEquals("Chleb", names(catalogue));
        option(catalogue, R.id.menu_item_show_disposed_merchandise);
        option(catalogue, R.id.menu_item_show_turnover_merchandise);
        assertEquals("Kawa", names(catalogue));
        option(catalogue, R.id.menu_item_show_turnover_merchandise);
        // With all three off again, the four products return.
        assertEquals(4, ListScreen.rows(catalogue).size());
    }

    @Test
    public void aTapShowsTheProductsPriceLevels() {
        Fragment catalogue = openCatalogue();

        ListScreen.tap(catalogue, "Mleko 1l");

        // A plain tap starts DetailsActivity without a result, rebuilt here from its intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        TestSupport.idle();
        Fragment prices = details.getSupportFragmentManager().getFragments().get(0);
        assertTrue(prices instanceof OrderItemsFragment);
        // The named levels, then the purchase and minimum prices the profile lets this user see
        assertEquals("[Detal|3.20, Hurt|2.90, Purchase price|2.10, Minimum price|2.50]", ListScreen.rows(prices).toString());
    }

    @Test
    public void aQuickDocumentStartedFromTheCatalogueReachesTheDocumentEditor() {
        // One quick type (ZA) and client 42: no chooser appears, only the question answered with
        // the positive button.
        ListScreen.profile("merchandise-quick-document-types", "ZA", "merchandise-quick-document-client", "42");
        Fragment catalogue = openCatalogue();

        ListScreen.tap(catalogue, "Chleb", answer(AlertDialog.BUTTON_POSITIVE));

        // The editor is started for a result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TransactionActivity.class.getName(), intent.getComponent().getClassName());
        TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
        TestSupport.idle();
        TransactionDocument document = editor.getController().getDocument();
        assertEquals(DocumentType.ZA, document.docType);
        assertEquals("42", document.clientId);
        assertEquals(1, document.getLines().size());
        DocumentItem line = document.getLines().get(0);
        assertEquals("T2 1.0", line.id + " " + line.quantity);
    }

    @Test
    public void withSeveralTypesTheUserChoosesOneAndWithoutARecipientNoneStarts() {
        // Two types make the tap open the dialog:transaction chooser instead of starting the
        // editor.
        ListScreen.profile("merchandise-quick-document-types", "ZA,FK", "merchandise-quick-document-client", "42");
        Fragment catalogue = openCatalogue();

        ListScreen.tap(catalogue, "Chleb");
        DialogFragment chooser = (DialogFragment) catalogue.getChildFragmentManager().findFragmentByTag("dialog:transaction");
        ListView types = (ListView) chooser.getDialog().findViewById(R.id.list);
        assertEquals(2, types.getCount());
        // Position 1 is FK, the second listed type.
        types.performItemClick(types.getChildAt(1), 1, types.getItemIdAtPosition(1));
        TestSupport.idle();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DocumentType.FK, intent.getSerializableExtra("com.mayer.esale3.extra.DOCUMENT_TYPE"));
        assertEquals("T2", intent.getStringExtra("com.mayer.esale3.extra.MERCHANDISEID_ID"));

        // A package (type 2) is neither goods nor a service.
        ListScreen.tap(catalogue, "Kosz");
        Screen.waitFor(() -> Screen.text(main.getWindow().getDecorView()).contains("Only goods and services can be added."));
        // The client is no longer a recipient.
        TestSupport.sql("UPDATE klienci SET rola = 4");
        ListScreen.tap(catalogue, "Chleb");
        Screen.waitFor(() -> Screen.text(main.getWindow().getDecorView()).contains("The client is not a recipient."));
        // The FK intent was already taken above, so null shows that neither refused tap started an
        // editor.
        assertTrue(shadowOf(main).getNextStartedActivityForResult() == null);
    }
}
