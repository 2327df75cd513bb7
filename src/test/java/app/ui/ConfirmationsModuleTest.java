/*
 * Tests the confirmations list of MainActivity under Robolectric. setUp seeds two clients and
 * three potwierdzenia rows, dated today, yesterday and 40 days back with status null, 0 and 2, and
 * opens the module. The tests switch the period and status filters from the menu or open one row's
 * details, and documents reduces the visible rows to the ids they contain.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import activities.DetailsActivity;
import activities.MainActivity;
import app.util.Analytics;
import testing.Screen;
import testing.TestSupport;

/**
 * The confirmations module, opened from the module menu of the launcher: the list by period and
 * status, and one confirmation's details.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmationsModuleTest {

    private MainActivity main;
    /**
     * Opened in setUp, so each test starts with all three rows listed.
     */
    private Fragment confirmations;

    @Before
    public void setUp() {
        TestSupport.reset();
        Analytics.init(TestSupport.context());
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1) VALUES ('K1', 'ALFA', 'Alfa Sp'), ('K2', 'BETA', 'Beta Sp')");
        // The date is today's local date moved by the bound modifier: '-1 days' gives yesterday
        // and '-40 days' a date more than a month back.
        String insert = "INSERT INTO potwierdzenia (typ, id, idklienta, data, netto, brutto, kasa, status)"
                + " VALUES (?, ?, ?, date('now', 'localtime', ?), ?, ?, ?, ?)";
        TestSupport.sql(insert, "FK", "FV/1", "K1", "0 days", 100, 123, 50, null);
        TestSupport.sql(insert, "FK", "FV/2", "K2", "-1 days", 10, 12.3, 0, 0);
        // PA/3 has kasa equal to brutto, 24.6, and status 2.
        TestSupport.sql(insert, "PA", "PA/3", "K2", "-40 days", 20, 24.6, 24.6, 2);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        confirmations = ListScreen.openModule(main, R.id.menu_item_modules_confirmations);
    }

    private String documents() {
        StringBuilder out = new StringBuilder();
        // Worked: with rows for FV/1 and FV/2 in list order the result is 'FV/1 FV/2', with a
        // space before every id but the first.
        for (String row : ListScreen.rows(confirmations))
            for (String id : new String[] { "FV/1", "FV/2", "PA/3" })
                if (row.contains(id))
                    out.append(out.length() > 0 ? " " : "").append(id);
        return out.toString();
    }

    @Test
    public void listByPeriod() {
        List<String> rows = ListScreen.rows(confirmations);
        assertEquals(rows.toString(), 3, rows.size());
        assertTrue(rows.toString(), rows.toString().contains("Alfa Sp|FK|FV/1"));

        ListScreen.menu(main, confirmations, R.id.menu_item_period_today);
        assertEquals("FV/1", documents());
        ListScreen.menu(main, confirmations, R.id.menu_item_period_yesterday);
        assertEquals("FV/2", documents());
        // Yesterday's FV/2 is not checked for the month, because on the first day of a month it
        // lies in the previous one.
        ListScreen.menu(main, confirmations, R.id.menu_item_period_month);
        assertTrue(documents(), documents().contains("FV/1") && !documents().contains("PA/3"));
    }

    /** "Unsent only" keeps the confirmations without a status or with status 0. */
    @Test
    public void listByStatus() {
        // The menu item is a toggle: a second press shows all three rows again.
        ListScreen.menu(main, confirmations, R.id.menu_item_show_unsaved_confirmations);
        assertEquals(2, ListScreen.rows(confirmations).size());
        assertTrue(documents(), documents().contains("FV/1") && documents().contains("FV/2"));

        ListScreen.menu(main, confirmations, R.id.menu_item_show_unsaved_confirmations);
        assertEquals(3, ListScreen.rows(confirmations).size());
    }

    @Test
    public void aTapShowsTheConfirmationsDetails() {
        ListScreen.tap(confirmations, "PA/3");

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        TestSupport.idle();
        String text = Screen.text(details.getWindow().getDecorView());
        // 20.0 is the netto of PA/3, and 'Fully confirmed' is the expected wording for its status
        // 2.
        for (String shown : new String[] { "PA", "PA/3", "Beta Sp", "BETA", "K2", "20.0", "24.6", "Fully confirmed" })
            assertTrue(shown + " in " + text, text.contains(shown));
    }
}
