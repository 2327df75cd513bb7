package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.TestSupport;

/**
 * DialogHelper's modal prompts return the answer given while their nested loop runs (the answer
 * is posted before the call, as the user's tap would come while the prompt waits).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Types text (when given) into the open prompt, then presses a button, or Back for 0. */
    private static void answer(final String typed, final int button) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (typed != null)
                ((EditText) shadowOf(dialog).getView()).setText(typed);
            if (button != 0)
                dialog.getButton(button).performClick();
            else
                dialog.onBackPressed();
        });
    }

    @Test
    public void promptReturnsTheTypedTextOrNullWhenCancelled() {
        answer("jan", AlertDialog.BUTTON_POSITIVE);
        assertEquals("jan", DialogHelper.promptText(activity, "Login", "User", ""));

        answer("jan", AlertDialog.BUTTON_NEGATIVE);
        assertNull(DialogHelper.promptText(activity, "Login", "User", ""));
    }

    @Test
    public void confirmReturnsTheButtonPressed() {
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertTrue(DialogHelper.showConfirmNegative(activity, "Question", "Create a document?", "Yes", "No"));

        answer(null, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(DialogHelper.showConfirmNegative(activity, "Question", "Create a document?", "Yes", "No"));

        answer(null, AlertDialog.BUTTON_NEUTRAL);
        assertNull(DialogHelper.showConfirmButtons(activity, "Question", "Save?", "Yes", "No", "Later"));

        // Closed with Back: no choice counts as "no".
        answer(null, 0);
        assertFalse(DialogHelper.showConfirm(activity, "Forbidden", "The document cannot be cancelled"));
    }
}
