/*
 * One Robolectric test of the Layout settings screen for the clients list. It opens the list from
 * the launcher, opens Layout from the options menu, changes the sort column and the first column,
 * then restores the defaults, checking the list's first row text after each change. The list
 * activity is paused and stopped while the settings screen is in front and restarted afterwards,
 * and that is when its rows are expected to show the new layout. rows reads the texts of the
 * module fragment's list view.
 */
package app.ui;

import static app.ui.SettingsScreens.pick;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screen.waitFor;
import static testing.TestSupport.idle;
import static testing.TestSupport.sql;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import activities.MainActivity;
import dialogs.ConfirmDialog;
import testing.Screen;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LayoutPreferencesFragmentTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Clients → menu Layout: the first field changed shows in the list; Restore defaults brings it back. */
    @Test
    public void tableLayoutChangedAndReset() throws Exception {
        // nazwa1 and skrot differ, so the first text of the row tells which column comes first.
        sql("INSERT INTO klienci (id, skrot, nazwa1) VALUES ('K1', 'ALPHA', 'Alpha Trading Ltd')");
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = list.get();
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_item_modules_clients, 0);
        idle();
        waitFor(() -> rows(main).startsWith("Alpha Trading Ltd\n"));

        shadowOf(main).clickMenuItem(R.id.menu_item_layout);
        idle();
        // The list goes to the background as the settings screen covers it; its restart later is
        // what shows the new layout.
        list.pause().stop();
        LayoutPreferencesFragment screen = SettingsScreens.started(main, "fragment:layout");
        // Without a sort column the direction means nothing.
        assertFalse(screen.findPreference("layout:sort-direction-klienci").isEnabled());
        pick(screen, "layout:sort-column-klienci", 3); // nazwa1
        assertTrue(screen.findPreference("layout:sort-direction-klienci").isEnabled());
        pick(screen, "layout:column-1-klienci", 2); // skrot
        list.restart().resume();
        waitFor(() -> rows(main).startsWith("ALPHA\n"));

        list.pause().stop();
        shadowOf(screen.getActivity()).clickMenuItem(R.id.menu_item_restore_default);
        idle();
        ConfirmDialog question = (ConfirmDialog) screen.getChildFragmentManager().findFragmentByTag("dialog:restoreDefaults");
        // button1 confirms the restore question.
        question.getView().findViewById(R.id.button1).performClick();
        idle();
        assertFalse(screen.findPreference("layout:sort-direction-klienci").isEnabled());
        list.restart().resume();
        // Back in front, the list's first column is nazwa1 again.
        waitFor(() -> rows(main).startsWith("Alpha Trading Ltd\n"));
    }

    /** The texts of the list's rows. */
    private static String rows(MainActivity main) {
        return Screen.text(main.getSupportFragmentManager().findFragmentByTag("fragment:module").getView()
                .findViewById(R.id.list));
    }
}
