/*
 * Tests the main screen, started by start() from the intent the launcher resolves. The tests read
 * the navigation menu, each item's count view, the options menu, and the fragments tagged
 * "fragment:modules" for the list and "fragment:module" for an open module. Counts are checked for
 * rows inserted before start, rows written on another thread, and files added to watched folders.
 * Module visibility follows the licence and the profile. A tap opens a module in place of the
 * list, or beside it on a large landscape screen. controller keeps the activity so tearDown can
 * end it.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

import testing.Screen;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only start() sets this; a test that never calls it leaves it null, and tearDown then skips
     * it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        // Runs the rest of the lifecycle so each test's activity ends before the next test resets
        // shared state.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Starts what the manifest's launcher intent names. */
    private MainActivity start() {
        Context app = TestSupport.context();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Asserting the resolved name checks that the manifest makes MainActivity the launcher
        // entry.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        // setup runs create, start and resume. The idle afterwards lets the asynchronous counts
        // arrive before any assertion.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        TestSupport.idle();
        return controller.get();
    }

    private static String count(MainActivity activity, int itemId) {
        // Each count is the TextView set as the menu item's action view. Reports has no number in
        // it, so its text is empty.
        return ((TextView) MenuItemCompat.getActionView(activity.navigationView.getMenu().findItem(itemId)))
                .getText().toString();
    }

    @Test
    public void startShowsModulesWithTheirCounts() {
        TestSupport.sql("INSERT INTO klienci (id, skrot) VALUES ('K1', 'Alfa'), ('K2', 'Beta')");
        TestSupport.sql("INSERT INTO towary (id) VALUES ('T1'), ('T2'), ('T3')");
        // Documents count all but flag 4; the agenda today's open entries (status -1).
        TestSupport.sql("INSERT INTO dokumenty (flagi) VALUES (0), (4)");
        // Only Z1 is open today: Z2 has status 0 and Z3 is two days ahead, so the agenda count is
        // 1. The two documents give 1 because one of them has flag 4.
        TestSupport.sql("INSERT INTO plan (idzadania, datarozpoczecia, status) VALUES "
                + "('Z1', strftime('%Y-%m-%d 12:00:00', 'now', 'localtime'), -1), "
                + "('Z2', strftime('%Y-%m-%d 12:00:00', 'now', 'localtime'), 0), "
                + "('Z3', strftime('%Y-%m-%d 12:00:00', 'now', '+2 days', 'localtime'), -1)");

        MainActivity activity = start();

        String screen = Screen.text(activity);
        // The whole screen text is the failure message, which shows what was on screen.
        assertTrue(screen, screen.contains("Clients\n2\n"));
        assertEquals("2", count(activity, R.id.menu_item_modules_clients));
        assertEquals("3", count(activity, R.id.menu_item_modules_merchandise));
        assertEquals("1", count(activity, R.id.menu_item_modules_documents));
        assertEquals("1", count(activity, R.id.menu_item_modules_agenda));
        assertEquals("0", count(activity, R.id.menu_item_modules_warehouses));
        assertEquals("1", count(activity, R.id.menu_item_modules_companies)); // default.dat
        assertEquals("", count(activity, R.id.menu_item_modules_reports)); // no count
    }

    @Test
    public void countsFollowRowsWrittenOnAnotherThread() throws Exception {
        MainActivity activity = start();
        assertEquals("0", count(activity, R.id.menu_item_modules_warehouses));

        // As the exchange does after receiving data: writes on its thread, then tells the listeners.
        Thread sync = new Thread(() -> {
            // The write and the notification both run off the main thread.
            TestSupport.db().execute("INSERT INTO magazyny (id) VALUES (?), (?)", "M1", "M2");
            TestSupport.db().notifyListeners();
        });
        // join makes sure both the write and the notification are done before idle runs whatever
        // the notification queued on the main looper.
        sync.start();
        sync.join();
        TestSupport.idle();

        assertEquals("2", count(activity, R.id.menu_item_modules_warehouses));
    }

    @Test
    public void companiesAndMessagesCountsFollowTheirFolders() throws Exception {
        Context context = TestSupport.context();
        File messages = new File(context.getFilesDir(), "messages/default");
        // The folder must exist before start. mkdirs must return true, so the folder is new for
        // this test.
        assertTrue(messages.mkdirs());
        MainActivity activity = start();
        assertEquals("0", count(activity, R.id.menu_item_modules_messages));

        // firma.dat is created beside default.dat in the database folder, so the companies count
        // should go from 1 to 2.
        assertTrue(new File(context.getDatabasePath("default.dat").getParentFile(), "firma.dat").createNewFile());
        // Polls, because the count changes only after the folder change has been noticed, not at
        // once.
        Screen.waitFor(() -> count(activity, R.id.menu_item_modules_companies).equals("2"));

        // try-with-resources closes the writer, so the file is complete when its count is checked.
        try (FileWriter message = new FileWriter(new File(messages, "m1.txt"))) {
            message.write("hello");
        }
        Screen.waitFor(() -> count(activity, R.id.menu_item_modules_messages).equals("1"));
    }

    @Test
    public void unlicensedStartShowsTheDemoModulesButNotTheB2bOptions() {
        MainActivity activity = start();

        // No licence read: the demo keeps every module; the options of licence type B stay hidden.
        Menu modules = activity.navigationView.getMenu();
        // Every navigation item must be visible; the failing item's title becomes the message.
        for (int i = 0; i < modules.size(); i++)
            assertTrue(modules.getItem(i).getTitle().toString(), modules.getItem(i).isVisible());
        // Both the B2B item and the new-document shortcut are hidden, while settings stays
        // visible.
        assertFalse(activity.optionsMenu.findItem(R.id.menu_item_b2b).isVisible());
        assertFalse(activity.optionsMenu.findItem(R.id.menu_item_modules_documents_new).isVisible());
        assertTrue(activity.optionsMenu.findItem(R.id.menu_item_settings).isVisible());
    }

    @Test
    public void theProfileHidesTheModulesItLeavesOut() throws Exception {
        // The company's profile (as an exchange delivers it) allows documents (4) and clients (0x10).
        File prefs = new File(TestSupport.context().getFilesDir().getParentFile(), "shared_prefs");
        prefs.mkdirs();
        try (FileWriter profile = new FileWriter(new File(prefs, "profile_default.xml"))) {
            // 20 is 0x14, the sum of the 4 and 0x10 bits.
            profile.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
                    + "<map><int name=\"modules-access-type\" value=\"20\" /></map>\n");
        }

        MainActivity activity = start();

        Menu modules = activity.navigationView.getMenu();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < modules.size(); i++)
            if (modules.getItem(i).isVisible())
                shown.append(modules.getItem(i).getTitle()).append(';');
        // Titles appear in menu order. Data exchange shows alongside the two modules the mask
        // allows.
        assertEquals("Documents;Clients;Data exchange;", shown.toString());
    }

    @Test
    public void eachModuleOpensItsScreenAndBackReturnsToTheList() {
        MainActivity activity = start();
        // Each pair is a menu item id and the fragment class it must open; the id is cast back to
        // Integer on use.
        Object[][] modules = {
                { R.id.menu_item_modules_agenda, app.ui.AgendaFragment.class },
                { R.id.menu_item_modules_documents, app.ui.DocumentsFragment.class },
                { R.id.menu_item_modules_history, app.ui.DocumentHistoryFragment.class },
                { R.id.menu_item_modules_clients, app.ui.ClientListFragment.class },
                { R.id.menu_item_modules_warehouses, app.ui.WarehousePickerFragment.class },
                { R.id.menu_item_modules_confirmations, app.ui.ConfirmationListFragment.class },
                { R.id.menu_item_modules_merchandise, app.ui.MerchandiseListFragment.class },
                { R.id.menu_item_modules_exchange, app.ui.SyncFragment.class },
                { R.id.menu_item_modules_reports, app.ui.ReportsFragment.class },
        };
        for (Object[] module : modules) {
            int itemId = (Integer) module[0];
            CharSequence title = activity.navigationView.getMenu().findItem(itemId).getTitle();
            // A tap on the list item.
            assertTrue(activity.navigationView.getMenu().performIdentifierAction(itemId, 0));
            TestSupport.idle();

            // Every module is shown under the same "fragment:module" tag, while the list fragment
            // is hidden.
            Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("fragment:module");
            assertEquals(title.toString(), module[1], screen.getClass());
            assertTrue(title.toString(), screen.isResumed() && screen.getView() != null);
            assertEquals(title.toString(), activity.getTitle());
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment:modules").isHidden());

            // Back removes the module fragment, restores the "Sales" title and shows the list
            // again, beginning with its Agenda entry.
            activity.onBackPressed();
            TestSupport.idle();
            assertNull(title.toString(), activity.getSupportFragmentManager().findFragmentByTag("fragment:module"));
            assertEquals("Sales", activity.getTitle());
            assertFalse(activity.getSupportFragmentManager().findFragmentByTag("fragment:modules").isHidden());
            assertTrue(Screen.text(activity).startsWith("Sales\nAgenda\n"));
        }
    }

    /**
     * The large-land qualifier gives the two-pane layout, where modules open in content_secondary.
     */
    @Test
    @Config(qualifiers = "large-land")
    public void onALargeScreenTheModuleShowsBesideTheList() {
        MainActivity activity = start();
        // The first module is opened at once, the list stays.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_secondary)
                instanceof app.ui.AgendaFragment);
        // With the first module opened at start, Agenda is the checked item.
        assertTrue(activity.navigationView.getMenu().findItem(R.id.menu_item_modules_agenda).isChecked());

        activity.navigationView.getMenu().performIdentifierAction(R.id.menu_item_modules_clients, 0);
        TestSupport.idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_secondary)
                instanceof app.ui.ClientListFragment);
        assertTrue(activity.navigationView.getMenu().findItem(R.id.menu_item_modules_clients).isChecked());
        // Unlike the single-pane case, the list stays visible while a module is open.
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("fragment:modules").isHidden());
    }

    @Test
    public void aModuleSelectedFromAnotherScreenOpensWhenTheListComesBack() {
        MainActivity activity = start();
        // Another activity in front: the list's state is saved.
        controller.pause().stop();
        // After pause and stop the fragment manager has saved its state, so no fragment
        // transaction can be committed now.
        assertTrue(activity.getSupportFragmentManager().isStateSaved());

        // The call is still reported as handled, but instead of committing a fragment it starts
        // MainActivity with FLAG_ACTIVITY_REORDER_TO_FRONT among its flags.
        assertTrue(activity.selectNavigationItem(activity.navigationView, R.id.menu_item_modules_history, false, true));
        Intent toFront = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toFront.getComponent().getClassName());
        assertTrue((toFront.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // Once started and resumed again, the held selection is opened: the history fragment is
        // present and the title is "History".
        controller.start().resume();
        TestSupport.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment:module")
                instanceof app.ui.DocumentHistoryFragment);
        assertEquals("History", activity.getTitle());
    }

    @Test
    public void settingsOpensThePreferences() {
        MainActivity activity = start();

        // clickMenuItem on the shadow passes the item through the activity's options-item
        // handling.
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(PreferenceActivity.class.getName(), settings.getComponent().getClassName());
    }
}
