/*
 * Tests the settings screen. Its headers are a NavigationView inside the
 * "fragment:preference-headers" fragment. On a normal screen, tapping a header starts
 * FragmentHostActivity for the chosen screen. On a large landscape screen, the first header's
 * screen is shown at once in content_secondary, and a tap swaps it there without starting an
 * activity.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Screen;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.db();
    }

    private static PreferenceActivity start() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class,
                new Intent(TestSupport.context(), PreferenceActivity.class)).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static void tapHeader(PreferenceActivity activity, int itemId) {
        Fragment headers = activity.getSupportFragmentManager().findFragmentByTag("fragment:preference-headers");
        // The header fragment's root view is cast to NavigationView, and the tap must be reported
        // as handled.
        assertTrue(((NavigationView) headers.getView()).getMenu().performIdentifierAction(itemId, 0));
        TestSupport.idle();
    }

    @Test
    public void aHeaderOpensItsScreenInAHostActivity() {
        PreferenceActivity activity = start();
        assertTrue(Screen.text(activity).contains("Settings\n"));

        tapHeader(activity, R.id.menu_item_about);

        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), screen.getComponent().getClassName());
        // The host is built from the exact intent the settings screen started, so its extras are
        // what must produce AboutFragment under the "fragment:preference" tag with the "About"
        // title.
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, screen).setup().get();
        TestSupport.idle();
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("fragment:preference")
                instanceof app.ui.AboutFragment);
        assertEquals("About", host.getTitle());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onALargeScreenTheScreenShowsBesideTheHeaders() {
        PreferenceActivity activity = start();
        // The first header is selected at once.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_secondary)
                instanceof app.ui.DocumentNumberingPreferenceFragment);

        tapHeader(activity, R.id.menu_item_about);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_secondary)
                instanceof app.ui.AboutFragment);
        // No started activity shows that the tap stayed on this screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
