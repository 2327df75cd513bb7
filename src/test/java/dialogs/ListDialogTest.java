package dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import activities.FragmentHostActivity;
import app.adapter.ChoiceListAdapter;
import app.ui.PrinterCommandsFragment;
import testing.TestSupport;

/**
 * A list dialog's item click reaches its host: the printer commands screen's "copy from a model"
 * picker stores the chosen model's commands. In multiple-choice mode the buttons report instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ListDialogTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void pickedModelsCommandsAreStored() {
        Intent intent = new Intent(TestSupport.context(), FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", PrinterCommandsFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:preference");
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("fragment:preference");

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_commands_clone));
        TestSupport.idle();
        ListDialog dialog = (ListDialog) screen.getChildFragmentManager().findFragmentByTag("dialog:clone");
        ListView list = dialog.getView().findViewById(R.id.list);
        // "User defined" is left out: the list starts with "PCL based", and "Epson" is third.
        assertEquals("Epson", list.getAdapter().getItem(2));

        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        TestSupport.idle();

        assertEquals("1B40", TestSupport.preferences().getString("printer:ctrl-init", null));
        assertNull(screen.getChildFragmentManager().findFragmentByTag("dialog:clone"));
    }

    @Test
    public void multipleChoiceReportsTheCheckedItemsByItsButtons() {
        DialogHost host = Robolectric.buildActivity(DialogHost.class).setup().get();
        // As the document screen's merge picker.
        host.setup = d -> {
            ListDialog dialog = (ListDialog) d;
            dialog.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            dialog.setCheckedIds(new long[] { 2 });
            dialog.setAdapter(new ChoiceListAdapter<>(R.layout.listitem_single_checkbox,
                    new ArrayList<>(Arrays.asList("FV 1", "FV 2", "FV 3"))));
        };
        ListDialog dialog = new ListDialog();
        dialog.show(host.getSupportFragmentManager(), "dialog:merge");
        TestSupport.idle();
        ListView list = dialog.getView().findViewById(R.id.list);

        list.performItemClick(null, 0, 0);
        assertEquals(Collections.emptyList(), host.results);

        dialog.getView().findViewById(R.id.button1).performClick();
        assertEquals(Collections.singletonList("dialog:merge:button" + DialogInterface.BUTTON_POSITIVE), host.results);
        assertArrayEquals(new long[] { 0, 2 }, dialog.getCheckedIds());
    }
}
