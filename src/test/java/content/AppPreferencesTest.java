/*
 * Checks that AppPreferences reads back what is stored through a settings screen and through its
 * own setters: printer options chosen on the Printers screen, list filters kept per table, and
 * printer control codes. The printer test reaches the Printers screen through PreferenceActivity
 * and a FragmentHostActivity, and sets fragments and screen before calling open(), which clicks a
 * preference and returns the dialog the preference fragment shows. setUp resets shared state so
 * each test starts from the same stored preferences.
 */
package content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import activities.FragmentHostActivity;
import activities.PreferenceActivity;
import com.mayer.esale3.R;
import data.SqlCondition;
import print.ControlCode;
import print.LineSpacing;
import print.PrinterSettings;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    /**
     * Tag under which PreferenceFragmentCompat adds its preference dialog fragment; open() looks
     * the dialog up by it.
     */
    private static final String DIALOG = "android.support.v7.preference.PreferenceFragment.DIALOG";

    private FragmentManager fragments;
    private PreferenceFragmentCompat screen;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * performClick only queues the dialog fragment's transaction, so it is executed and the looper
     * idled before the fragment is looked up.
     */
    private AlertDialog open(String key) {
        screen.findPreference(key).performClick();
        fragments.executePendingTransactions();
        TestSupport.idle();
        return (AlertDialog) ((DialogFragment) fragments.findFragmentByTag(DIALOG)).getDialog();
    }

    /** Settings → Printers: a number typed and list entries picked are what the printing code reads. */
    @Test
    public void printerSettingsChosenOnTheScreenAreReadBack() {
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        settings.selectPreference(R.id.menu_item_printers);
        Intent next = shadowOf(settings).getNextStartedActivity();
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, next).setup().get();
        fragments = host.getSupportFragmentManager();
        screen = (PreferenceFragmentCompat) fragments.findFragmentByTag("fragment:preference");

        AlertDialog port = open("printer:port");
        ((EditText) port.findViewById(android.R.id.edit)).setText("9101");
        // The positive button saves the typed port; idling lets that save run before the next
        // dialog is opened.
        port.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // Picking position 3 in the page-width list must read back as 48 columns, and position 1
        // in the line-spacing list as LineSpacing.DOUBLE.
        open("printer:page-width").getListView().performItemClick(null, 3, 3);
        TestSupport.idle();
        open("printer:line-spacing").getListView().performItemClick(null, 1, 1);
        TestSupport.idle();
        // A single click flips the prices switch, which must leave it false.
        screen.findPreference("printer:prices").performClick();

        PrinterSettings read = new AppPreferences(TestSupport.context()).getPrinterSettings();
        assertEquals(9101, read.port);
        assertEquals(48, read.pageWidth);
        assertEquals(LineSpacing.DOUBLE, read.lineSpacing);
        assertFalse(read.prices);
    }

    @Test
    public void listFiltersAreStoredPerTableAndReadBackInOrder() {
        AppPreferences preferences = new AppPreferences(TestSupport.context());
        ArrayList<SqlCondition> filters = new ArrayList<>();
        // Filters are matched to their table regardless of case: stored under Towary, read back as
        // TOWARY and as towary.
        filters.add(new SqlCondition("Towary", "grupa", "NAP%", 2, 0));
        // The null entry is skipped rather than stored, so two filters come back in list order.
        filters.add(null);
        filters.add(new SqlCondition("Towary", "stan", "0", 4, 1));
        preferences.setFilters(filters);

        ArrayList<SqlCondition> read = preferences.getFilters("TOWARY");
        assertEquals(2, read.size());
        assertEquals("grupa", read.get(0).column);
        assertEquals("NAP%", read.get(0).value);
        assertEquals(2, read.get(0).operator);
        assertEquals("stan", read.get(1).column);
        assertEquals(1, read.get(1).valueKind);
        // A table with no stored filters gives an empty list.
        assertEquals(0, preferences.getFilters("klienci").size());

        // Clearing the null and the second filter and saving again replaces the table's stored
        // filters instead of adding to them, leaving one.
        filters.subList(1, 3).clear();
        preferences.setFilters(filters);
        assertEquals(1, preferences.getFilters("towary").size());
    }

    @Test
    public void printerCommandCodesAreStoredAsHexAndEmptyOnesRemoved() {
        AppPreferences preferences = new AppPreferences(TestSupport.context());
        HashMap<ControlCode, byte[]> codes = new HashMap<>();
        codes.put(ControlCode.CTRL_INIT, new byte[] { 0x1b, 0x40 });
        codes.put(ControlCode.STYLE_BOLD, new byte[] { 0x1b, 0x45, 0x01 });
        // Saving the map again without STYLE_BOLD drops its stored value, so only CTRL_INIT comes
        // back, with its bytes unchanged.
        preferences.setEncodedValues(codes);
        codes.remove(ControlCode.STYLE_BOLD);
        preferences.setEncodedValues(codes);

        HashMap<ControlCode, byte[]> read = preferences.getEncodedValues();
        assertEquals(1, read.size());
        assertArrayEquals(new byte[] { 0x1b, 0x40 }, read.get(ControlCode.CTRL_INIT));
    }
}
