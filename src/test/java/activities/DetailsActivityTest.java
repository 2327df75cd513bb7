/*
 * Builds DetailsActivity from an intent that carries a details code and a data bundle, and checks
 * the text, title and tabs it shows. With one page the tab strip is hidden. With several pages
 * there is one tab per page, every page gets the same data, and the title follows the current
 * page. A code with no pages finishes the activity during setup. TestSupport is reset before each
 * test, and rows are inserted through it.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Screen;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Passes both extras unconditionally; the last test passes a null bundle.
     */
    private static Intent details(int code, Bundle data) {
        return new Intent(TestSupport.context(), DetailsActivity.class)
                .putExtra("com.mayer.esale3.extra.DETAILS", code)
                .putExtra("com.mayer.esale3.extra.DATA", data);
    }

    @Test
    public void showsTheWarehouseTheWarehousesModuleOpens() throws Exception {
        TestSupport.sql("INSERT INTO magazyny (id, skrot, nazwa1) VALUES ('M7', 'Main store', 'Central warehouse')");
        Bundle data = new Bundle();
        // The row's _id is queried rather than assumed, because the insert leaves it to the
        // database.
        data.putLong("esale:ID", TestSupport.db().queryLong("SELECT _id FROM magazyny WHERE id = 'M7'"));

        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, details(5, data)).setup().get();

        // Waits because the names appear only once loading has finished.
        Screen.waitFor(() -> Screen.text(activity).contains("Main store\nCentral warehouse\n"));
        assertTrue(Screen.text(activity).contains("M7\n"));
        assertEquals("Information", activity.getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void severalPagesShowAsTabsEachWithTheData() {
        TestSupport.sql("INSERT INTO towary (id, nazwa) VALUES ('T1', 'Tea')");
        Bundle data = new Bundle();
        // Here _id is fixed at 1, and the merchandise id T1 is the value the pages are checked
        // for.
        data.putLong("esale:ID", 1);
        data.putString("esale:MERCHANDISE_ID", "T1");

        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, details(6, data)).setup().get();
        TestSupport.idle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals("Prices and stock", tabs.getTabAt(0).getText());
        assertEquals("Turnover", tabs.getTabAt(1).getText());
        assertEquals("Prices and stock", activity.getTitle());
        int pages = 0;
        // Only the two page classes are counted, skipping other fragments the manager holds;
        // exactly two must carry T1.
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (page instanceof app.ui.OrderItemsFragment || page instanceof app.ui.MerchandiseTurnoverFragment) {
                assertEquals("T1", page.getArguments().getString("esale:MERCHANDISE_ID"));
                pages++;
            }
        assertEquals(2, pages);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // After the pager moves to page 1, idling lets the title switch to that page's tab text.
        TestSupport.idle();
        assertEquals("Turnover", activity.getTitle());
    }

    @Test
    public void aCodeWithoutPagesClosesAtOnce() {
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, details(99, null)).setup().get();
        // Finishing during setup is what marks a code that has no pages.
        assertTrue(activity.isFinishing());
    }
}
