package app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import org.robolectric.Robolectric;

import activities.FragmentHostActivity;
import activities.PreferenceActivity;

import static testing.TestSupport.idle;

/**
 * The settings as a user reaches them: the settings activity, a tap on a header, the screen in the
 * activity it starts; and what a user does on a settings screen.
 */
public final class SettingsScreens {

    private static final String DIALOG = "android.support.v7.preference.PreferenceFragment.DIALOG";

    private SettingsScreens() {
    }

    static PreferenceActivity settings() {
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        idle();
        return settings;
    }

    static NavigationView headers(PreferenceActivity settings) {
        Fragment headers = settings.getSupportFragmentManager().findFragmentByTag("fragment:preference-headers");
        return (NavigationView) headers.getView();
    }

    /** Taps a header and returns the screen of the activity that tap starts. */
    public static <T extends Fragment> T open(int headerId) {
        PreferenceActivity settings = settings();
        assertTrue(headers(settings).getMenu().performIdentifierAction(headerId, 0));
        idle();
        return started(settings, "fragment:preference");
    }

    /** Starts the activity the given one asked for and returns its fragment under tag. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T started(Activity from, String tag) {
        Intent next = shadowOf(from).getNextStartedActivity();
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, next).setup().get();
        idle();
        return (T) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps a preference and returns the dialog it opens. */
    static AlertDialog tap(PreferenceFragmentCompat screen, String key) {
        screen.findPreference(key).performClick();
        screen.getFragmentManager().executePendingTransactions();
        idle();
        return (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag(DIALOG)).getDialog();
    }

    /** Types a value into a text setting and confirms it. */
    static void type(PreferenceFragmentCompat screen, String key, String text) {
        AlertDialog dialog = tap(screen, key);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks an entry of a list setting. */
    public static void pick(PreferenceFragmentCompat screen, String key, int position) {
        tap(screen, key).getListView().performItemClick(null, position, position);
        idle();
    }
}
