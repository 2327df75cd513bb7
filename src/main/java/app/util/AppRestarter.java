/*
 * Shows a restart message, then relaunches the app's launcher activity with its task cleared, so
 * the app starts over from its entry screen.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;

import com.mayer.esale3.R;

public final class AppRestarter {

    public static void restartApp(Activity sourceActivity) {
        MessageBox.show(sourceActivity, sourceActivity.getResources().getString(R.string.title_restart_system),
                sourceActivity.getResources().getString(R.string.message_restart_system));

        Intent i = sourceActivity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(sourceActivity.getPackageName());
        // The clear flags remove the existing activities, so the relaunched entry activity ends up
        // alone in its task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        sourceActivity.startActivity(i);
    }

}
