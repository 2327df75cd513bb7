/*
 * Checks the printer commands screen, which is reached through the printer settings screen's menu.
 * A bold command is typed in hex, then overwritten by cloning a model's commands picked from a
 * list dialog, then restored through the snackbar's action. After each step the stored state is
 * read two ways: as decoded bytes through AppPreferences.getEncodedValues, and as raw strings
 * through TestSupport.preferences.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.idle;

import android.widget.ListView;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import content.AppPreferences;
import dialogs.ListDialog;
import print.ControlCode;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PrinterCommandsFragmentTest {

    @Before
    public void setUp() {
        // Runs before the test, so it starts just after TestSupport.reset.
        TestSupport.reset();
    }

    /** Settings → Printer → Printer commands: a model's commands copied over the typed ones, then undone. */
    @Test
    public void commandsClonedFromAModelAndUndone() {
        PrinterSettingsFragment printer = SettingsScreens.open(R.id.menu_item_printers);
        shadowOf(printer.getActivity()).clickMenuItem(R.id.menu_item_printer_commands);
        idle();
        // The menu item starts another activity; started hosts it and returns the fragment tagged
        // "fragment:prefs-printer-commands".
        PrinterCommandsFragment screen = SettingsScreens.started(printer.getActivity(), "fragment:prefs-printer-commands");
        // The value is stored as hex text and decodes to the three bytes 0x1b 0x45 0x01, as the
        // final assertions show.
        SettingsScreens.type(screen, "printer:style-bold", "1B4501");

        shadowOf(screen.getActivity()).clickMenuItem(R.id.menu_item_commands_clone);
        idle();
        ListDialog picker = (ListDialog) screen.getChildFragmentManager().findFragmentByTag("dialog:clone");
        ListView models = picker.getView().findViewById(R.id.list);
        assertEquals("Epson", models.getAdapter().getItem(2));
        // Position 2 is checked by its label above and then clicked, so the cloned values below
        // are that model's.
        models.performItemClick(null, 2, models.getItemIdAtPosition(2));
        idle();

        HashMap<ControlCode, byte[]> codes = new AppPreferences(TestSupport.context()).getEncodedValues();
        // After the clone, the bold command is two bytes and replaces the three typed ones. An
        // init command, never set before, now exists as well.
        assertArrayEquals(new byte[] { 0x1b, 0x45 }, codes.get(ControlCode.STYLE_BOLD));
        assertArrayEquals(new byte[] { 0x1b, 0x40 }, codes.get(ControlCode.CTRL_INIT));
        // The rebuilt screen shows the stored values.
        assertEquals("1B45", screen.findPreference("printer:style-bold").getSummary().toString());

        // The snackbar's action view is found in the window's decor view by the design library's
        // id. Clicking it restores the values that were stored before the clone.
        screen.getActivity().getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();

        codes = new AppPreferences(TestSupport.context()).getEncodedValues();
        // Only the typed entry is left: the size of 1 and the null printer:ctrl-init string show
        // that the cloned key was removed, not kept.
        assertEquals(1, codes.size());
        assertArrayEquals(new byte[] { 0x1b, 0x45, 0x01 }, codes.get(ControlCode.STYLE_BOLD));
        assertNull(TestSupport.preferences().getString("printer:ctrl-init", null));
        assertEquals("1B4501", screen.findPreference("printer:style-bold").getSummary().toString());
    }
}
