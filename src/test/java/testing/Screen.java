package testing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import widget.MultiTextView;

/** What a screen shows, and waiting for it to show (tests of every package). */
public final class Screen {

    private Screen() {
    }

    /** The visible texts of the activity's window, one a line. */
    public static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** The visible texts of the view and what it holds, one a line (list rows draw theirs in a MultiTextView). */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof MultiTextView)
            for (int i = 0; i < ((MultiTextView) view).getTextCount(); i++)
                if (((MultiTextView) view).getText(i) != null && ((MultiTextView) view).getText(i).length() > 0)
                    out.append(((MultiTextView) view).getText(i)).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Runs the main looper (its clock too) until the condition holds; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out");
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
