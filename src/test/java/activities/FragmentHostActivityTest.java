/*
 * Tests the hosts that show a single fragment named in their intent. The intent carries the
 * fragment class name, a tag, a title resource and an argument bundle. The host must add that
 * fragment under that tag, pass it the arguments and show the title. ClientCreatorActivity is
 * driven by the same extras. Up, when there is no parent intent, only finishes the host.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FragmentHostActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // db() is called only for its effect before any activity starts; its return value is
        // unused.
        TestSupport.db();
    }

    /** As the document editor asks for a buyer. */
    private static Intent buyerPicker() {
        Bundle args = new Bundle();
        // The mask only has to come back unchanged from the fragment's arguments.
        args.putInt("esale:ROLE_MASK", 2);
        return new Intent(TestSupport.context(), FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", app.ui.ClientPickerFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_select_buyer)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-picker")
                .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);
    }

    @Test
    public void showsTheFragmentItsExtrasName() {
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, buyerPicker()).setup().get();
        TestSupport.idle();

        Fragment picker = host.getSupportFragmentManager().findFragmentByTag("fragment:client-picker");
        assertTrue(picker instanceof app.ui.ClientPickerFragment);
        // Checks that the fragment reached resumed, not merely that it was added.
        assertTrue(picker.isResumed());
        assertEquals(2, picker.getArguments().getInt("esale:ROLE_MASK"));
        // The title comes from the string resource id passed in the extras.
        assertEquals("Select buyer", host.getTitle());

        // The agenda's "new client": the client editor, full screen.
        Intent creator = new Intent(TestSupport.context(), ClientCreatorActivity.class)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ui.ClientEditorFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-editor")
                .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_add_client);
        ClientCreatorActivity editor = Robolectric.buildActivity(ClientCreatorActivity.class, creator).setup().get();
        TestSupport.idle();
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag("fragment:client-editor")
                instanceof ui.ClientEditorFragment);
        assertEquals("Add client", editor.getTitle());
    }

    @Test
    public void upWithoutAParentIntentReturnsToTheCaller() {
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, buyerPicker()).setup().get();
        // Handling home returns true and finishes the host; a null next activity shows that
        // nothing was started in its place.
        assertTrue(host.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(host.isFinishing());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
