package widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Creates toasts with the application context, so a toast shown as a screen closes does not keep
 * that screen alive.
 */
public final class Toaster {

    private Toaster() {
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context.getApplicationContext(), resId, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }
}
