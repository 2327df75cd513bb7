package content;

import android.content.Context;
import android.content.res.TypedArray;

public final class ColorResolver {

    private ColorResolver() {
    }

    /**
     * The colour the context's theme gives the attribute, or defaultColor when the theme does not
     * set it.
     */
    public static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
