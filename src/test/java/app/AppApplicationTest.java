/*
 * Checks under Robolectric that the manifest's Application is the AppApplication singleton, and
 * that its activity tracker restyles every new activity. A theme name is mapped to a style, and a
 * name with no matching style falls back to AppTheme. The stored font scale, given as a
 * percentage, becomes the activity's Configuration.fontScale. A configuration change sent to the
 * application must keep that stored scale. Each test starts from TestSupport.reset().
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import activities.PreferenceActivity;
import com.mayer.esale3.R;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** The manifest's Application starts, and its tracker gives a new activity the theme and text size. */
    @Test
    public void trackerAppliesThemeAndFontScaleToAnActivity() {
        AppApplication app = (AppApplication) TestSupport.context();
        assertSame(app, AppApplication.getInstance());
        // The value is a percentage, so 130 becomes the fontScale of 1.3 asserted below.
        app.getActivityTracker().setFontScale(130);

        // setup() drives the activity through create, start and resume, so the tracker has applied
        // the theme and scale before get() returns.
        Activity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();

        // The manifest gives this activity AppTheme.NoActionBar; the user's "DEFAULT" theme wins.
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(1.3f, activity.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void namedThemeIsUsedWhenTheAppHasIt() {
        ActivityTracker tracker = ((AppApplication) TestSupport.context()).getActivityTracker();
        tracker.setTheme("NoActionBar");
        Activity named = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(named).callGetThemeResId());

        // A name with no matching style must not fail; the tracker falls back to the base
        // AppTheme.
        tracker.setTheme("Missing");
        Activity fallback = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        assertEquals(R.style.AppTheme, (int) shadowOf(fallback).callGetThemeResId());
    }

    /** A configuration change (e.g. rotation) keeps the user's text size for the whole app. */
    @Test
    public void configurationChangeKeepsTheStoredFontScale() {
        AppApplication app = (AppApplication) TestSupport.context();
        // The 120 percent is written straight into preferences rather than through the tracker, so
        // the application must read it back from storage when the configuration changes.
        TestSupport.preferences().edit().putInt("general:font-scale", 120).commit();

        Configuration changed = new Configuration(app.getResources().getConfiguration());
        // This resets the scale to 1.0, as a rotation would; onConfigurationChanged must replace
        // it with the stored 1.2.
        changed.fontScale = 1.0f;
        app.onConfigurationChanged(changed);

        assertEquals(1.2f, app.getResources().getConfiguration().fontScale, 0.001f);
    }
}
