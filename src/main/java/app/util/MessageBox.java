package app.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.mayer.esale3.R;

public final class MessageBox {

    private MessageBox() {
    }

    /**
     * Shows a message with an OK button; it does not wait for the answer.
     */
    public static void show(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }
}
