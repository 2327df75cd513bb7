package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import testing.TestSupport;

/**
 * The input dialog: an empty field is refused where the dialog is told to, and the characters it
 * is told to ignore never reach the text.
 */
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    private DialogHost host;
    private InputDialog dialog;

    @Before
    public void setUp() {
        TestSupport.reset();
        host = Robolectric.buildActivity(DialogHost.class).setup().get();
        dialog = new InputDialog();
    }

    private void show() {
        dialog.show(host.getSupportFragmentManager(), "dialog:input");
        TestSupport.idle();
    }

    @Test
    public void emptyFieldIsRefusedUntilTextIsTyped() {
        host.setup = d -> ((InputDialog) d).setAllowEmpty(false);
        show();
        EditText field = dialog.getView().findViewById(R.id.txtInput);
        Button ok = dialog.getView().findViewById(R.id.button1);

        assertFalse(ok.isEnabled());
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Collections.emptyList(), host.results);

        field.setText("Note");
        assertTrue(ok.isEnabled());
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(Collections.singletonList("dialog:input:button" + DialogInterface.BUTTON_POSITIVE), host.results);
        assertEquals("Note", dialog.getText());
    }

    @Test
    public void settingMadeBeforeTheDialogIsShownIsKept() {
        dialog.setAllowEmpty(false);
        show();

        assertFalse(((Button) dialog.getView().findViewById(R.id.button1)).isEnabled());
    }

    @Test
    public void ignoredCharactersAreDropped() {
        // As the document's note dialog sets it up.
        host.setup = d -> {
            ((InputDialog) d).setText("first\nline");
            ((InputDialog) d).setIgnoredChars("\n\r\t");
        };
        show();
        assertEquals("firstline", dialog.getText());

        ((EditText) dialog.getView().findViewById(R.id.txtInput)).append("\tand\r\nmore");
        assertEquals("firstlineandmore", dialog.getText());
    }
}
