/*
 * Opens a promotion's details the way a user does, from the Promotions page of a new document, and
 * checks each page of the details pager. The setup seeds one client, two products and two
 * promotions. P1 has a dated range, one condition and two thresholds; P0 has no dates and one
 * effect. open finds the promotion's group and long-presses it, then builds the details activity
 * from the intent that press started. page switches the pager and returns the page fragment of the
 * requested class.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import activities.DetailsActivity;
import activities.TransactionActivity;
import activities.TransactionActivityTest;
import app.util.Analytics;
import data.Promotion;
import testing.Screen;
import testing.TestSupport;

/**
 * A promotion's details (DetailsActivity code 12): its data, conditions, effects and thresholds,
 * opened from the document editor's Promotions page.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionDetailsTest {

    /**
     * Set by open; page and the tests read the details activity through it.
     */
    private DetailsActivity details;

    @Before
    public void setUp() {
        TestSupport.reset();
        Analytics.init(TestSupport.context());
        // Client K1 exists for the new document that open creates.
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1) VALUES ('K1', 'ALFA', 'Alfa Sp')");
        TestSupport.sql("INSERT INTO towary (id, skrot, nazwa, opak) VALUES ('T1', 'MLK', 'Milk 1l', 12), ('T2', 'SUG', 'Sugar 1kg', 1)");
        // P1: from 10 of T1, thresholds of 100.00 net and 24 pieces; P0: 5% off T2
        TestSupport.sql("INSERT INTO promocje (id, nazwa, typ, datarozpoczecia, datazakonczenia) VALUES ('P1', 'Spring sale', 1, '2024-03-01', '2099-12-31'), ('P0', 'Sugar week', 0, NULL, NULL)");
        // Each promotion gets a promocje_podmioty row with only its id filled in.
        TestSupport.sql("INSERT INTO promocje_podmioty (idpromocji) VALUES ('P1'), ('P0')");
        TestSupport.sql("INSERT INTO promocje_warunki (idpromocji, idobiektu, typobiektu, ilosc) VALUES ('P1', 'T1', 1, 10)");
        // Threshold A (type 1, value 100) is expected first and B (type 0, value 24) second, shown
        // as "100.00" and "24".
        TestSupport.sql("INSERT INTO promocje_progi (id, idpromocji, typ, wartosc) VALUES ('A', 'P1', 1, 100), ('B', 'P1', 0, 24)");
        // P0's only effect targets T2 with value 5, shown later as "5.00 %".
        TestSupport.sql("INSERT INTO promocje_efekty (idpromocji, idobiektu, typobiektu, typ, wartosc) VALUES ('P0', 'T2', 1, 0, 5)");
    }

    /** The promotion's details screen, as a long press on it opens it on the Promotions page of a new order for K1. */
    private void open(String id) {
        // The profile's document types and promotional types are both set to FK before the editor
        // is created.
        ListScreen.profile("document-types", "FK", "promotional-types", "FK");
        TransactionActivity editor = TransactionActivityTest.newDocument();
        ExpandableListView list = (ExpandableListView) TransactionActivityTest.page(editor, R.id.fragment_promotions).getView().findViewById(R.id.list);
        int position = 0;
        // Scans the groups until the id matches. An id that is not listed is not caught here; the
        // scan runs past the adapter's last group.
        while (!((Promotion) list.getExpandableListAdapter().getGroup(position)).id.equals(id))
            position++;
        // The group position is passed as both position and id, and the listener must report the
        // long press as consumed.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, position));
        // The long press only asks for DetailsActivity; the activity is built here from the
        // editor's next started intent.
        details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        TestSupport.idle();
    }

    /** The page at the position, brought into view. */
    private Fragment page(int position, Class<?> type) {
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(position);
        TestSupport.idle();
        // Pages are found by class among the activity's fragments, so a page kept alive next to
        // the current one cannot be mistaken for it.
        for (Fragment page : details.getSupportFragmentManager().getFragments())
            if (type.isInstance(page))
                return page;
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @Test
    public void thresholdPromotionShowsItsDataConditionsAndThresholds() {
        open("P1");

        String info = Screen.text(page(0, PromotionDetailFragment.class).getView());
        // The dates are checked by year only.
        for (String shown : new String[] { "Spring sale", "P1", "Flexible", "2024", "2099" })
            assertTrue(shown + " in " + info, info.contains(shown));
        List<String> conditions = ListScreen.rows(page(1, PromotionConditionsFragment.class));
        assertEquals(conditions.toString(), 1, conditions.size());
        // Row columns are joined with "|"; the condition's row starts with T1's short name and
        // then its name.
        assertTrue(conditions.toString(), conditions.get(0).startsWith("MLK|Milk 1l"));
        assertEquals(0, ListScreen.rows(page(2, PromotionEffectsFragment.class)).size());
        List<String> thresholds = ListScreen.rows(page(3, ThresholdsFragment.class));
        assertEquals(thresholds.toString(), 2, thresholds.size());
        assertTrue(thresholds.toString(), thresholds.get(0).contains("100.00") && thresholds.get(1).contains("24"));
    }

    @Test
    public void plainPromotionShowsItsEffects() {
        open("P0");

        String info = Screen.text(page(0, PromotionDetailFragment.class).getView());
        // Type 0 shows as "Fixed", where P1's type 1 shows as "Flexible".
        assertTrue(info, info.contains("Sugar week") && info.contains("Fixed"));
        List<String> effects = ListScreen.rows(page(2, PromotionEffectsFragment.class));
        assertEquals(effects.toString(), 1, effects.size());
        assertTrue(effects.toString(), effects.get(0).contains("Sugar 1kg") && effects.get(0).contains("5.00 %"));
        assertEquals(0, ListScreen.rows(page(3, ThresholdsFragment.class)).size());
    }
}
