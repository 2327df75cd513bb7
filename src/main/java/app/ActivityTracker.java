package app;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.mayer.esale3.R;

/**
 * Gives every activity the user's theme ("general:theme") and text size ("general:font-scale")
 * as it is created.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private int themeResId = R.style.AppTheme;
    private int fontScale = -1;

    public ActivityTracker(Application application) {
        this.application = application;
    }

    /**
     * "DEFAULT" is the style AppTheme; another name is the style "AppTheme.<name>" when the app
     * has one, else AppTheme.
     */
    public void setTheme(String theme) {
        int resId = 0;
        if (theme != null && !"DEFAULT".equals(theme))
            resId = application.getResources().getIdentifier("AppTheme." + theme, "style", application.getPackageName());
        themeResId = (resId != 0) ? resId : R.style.AppTheme;
    }

    /**
     * @param percent the text size in percent, e.g. 120; -1 (or any value of 0 or less) leaves
     *                the system's size
     */
    public void setFontScale(int percent) {
        fontScale = percent;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Runs inside the activity's onCreate, before it sets its content view.
        activity.setTheme(themeResId);
        if (fontScale > 0) {
            Resources resources = activity.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.fontScale = fontScale / 100.0F;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
