package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import activities.FragmentHostActivity;
import app.ui.AboutFragment;
import licensing.LicenseServer;
import testing.TestSupport;

/**
 * The licence dialog's "request" button sends the registration to the licence server named in
 * the settings; the stand-in turns it down, so no "sent" message shows. (A typed key refused by
 * the same dialog: app.util.LicenseManagerTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseDialogTest {

    private LicenseServer server;
    private PreferenceFragmentCompat about;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Settings.Secure.putString(TestSupport.context().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be865");
        server = LicenseServer.start();
        TestSupport.preferences().edit().putString("general:license-server", server.getAddress()).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Settings, About, licence number: the registration dialog, after its look-up on the server. */
    private LicenseDialog openDialog() {
        Intent intent = new Intent(TestSupport.context(), FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", AboutFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:preference");
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        about = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("fragment:preference");
        about.onPreferenceTreeClick(about.findPreference("about:license-number"));
        TestSupport.idle();
        assertTrue(server.getRequests().get(0).startsWith("GET /_license/_std/"));
        return (LicenseDialog) about.getChildFragmentManager().findFragmentByTag("dialog:registration");
    }

    @Test
    public void requestGoesToTheLicenceServerAndIsRefused() {
        openDialog().getView().findViewById(R.id.button3).performClick();
        TestSupport.idle();

        assertEquals("POST /_license/_new/serial.new?key=YOUR_API_KEY", server.getRequests().get(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(about.getChildFragmentManager().findFragmentByTag("dialog:registration"));
    }
}
