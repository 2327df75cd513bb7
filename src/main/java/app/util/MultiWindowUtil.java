/*
 * Reports whether a support fragment's host activity is in multi-window mode, checking the
 * platform version first.
 */
package app.util;

import android.os.Build;

public final class MultiWindowUtil {

    public static boolean isInMultiWindow(android.support.v4.app.Fragment activity) {
        // Short-circuit keeps isInMultiWindowMode, added in Android N, from being called on older
        // versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getActivity().isInMultiWindowMode();
    }

}
