/*
 * Walks licence registration from Settings to the About screen against a local LicenseServer that
 * knows no licence, and checks that the lookup request goes out, a typed key is refused inside the
 * dialog, and LicenseManager reports no licence. setUp gives the device an ANDROID_ID, starts the
 * server and points the general:license-server preference at its address; tearDown closes the
 * server so each test runs against its own.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import activities.FragmentHostActivity;
import activities.PreferenceActivity;
import com.mayer.esale3.R;
import licensing.LicenseServer;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private LicenseServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // A device id, as every device has one (the licence key is derived from it).
        Settings.Secure.putString(TestSupport.context().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be865");
        server = LicenseServer.start();
        // commit writes synchronously, so the address is stored before any screen reads it.
        TestSupport.preferences().edit().putString("general:license-server", server.getAddress()).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Settings → About → licence number: the server knows no licence, a typed key is refused. */
    @Test
    public void registrationIsRefusedAndTheAppStaysUnlicensed() {
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // Choosing About starts another activity instead of swapping a fragment in place; that
        // intent is replayed to build the FragmentHostActivity holding the About preferences.
        settings.selectPreference(R.id.menu_item_about);
        Intent next = shadowOf(settings).getNextStartedActivity();
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, next).setup().get();
        PreferenceFragmentCompat about = (PreferenceFragmentCompat) host.getSupportFragmentManager().findFragmentByTag("fragment:preference");
        // The click queues the registration dialog as a child fragment; executing pending
        // transactions and idling lets it appear and lets the server request complete before
        // either is checked.
        about.onPreferenceTreeClick(about.findPreference("about:license-number"));
        about.getChildFragmentManager().executePendingTransactions();
        TestSupport.idle();

        List<String> requests = server.getRequests();
        assertEquals(1, requests.size());
        // Exactly one GET to the standard licence path, sent before any key is typed.
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /_license/_std/"));

        View dialog = ((DialogFragment) about.getChildFragmentManager().findFragmentByTag("dialog:registration")).getView();
        ((EditText) dialog.findViewById(R.id.txtInput)).setText("0123456789ABCDEF0123");
        // The refusal appears as the input layout's error, set to the toast_license_invalid text.
        dialog.findViewById(R.id.button1).performClick();

        TextInputLayout input = (TextInputLayout) dialog.findViewById(R.id.txtInputLayout);
        assertEquals(TestSupport.context().getString(R.string.toast_license_invalid), String.valueOf(input.getError()));
        LicenseManager licence = LicenseManager.getInstance();
        // Nothing is written to license.lic, the licence type stays 0, and both validateLicense
        // and isLicensed report false.
        assertFalse(new File(TestSupport.context().getFilesDir(), "license.lic").exists());
        assertEquals(0, licence.getLicenseType());
        assertFalse(licence.validateLicense());
        assertFalse(licence.isLicensed());
    }
}
