/*
 * Drives the Settings → About screen under Robolectric. One test checks the shown version and the
 * demo licence summaries for a fixed device ID. Two others point the "general:update-server"
 * preference at a local UpdateServer and tap the version entry. They then run the intent that the
 * tap started through UpdateService by hand, because Robolectric only records started services.
 * When the server lists a newer version, a confirm dialog offers it, and Yes starts a second
 * service run that saves the APK in the external cache. When no version is newer, only the version
 * list is fetched and the service stops itself.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screen.text;
import static testing.Screen.waitFor;
import static testing.TestSupport.context;
import static testing.TestSupport.idle;

import android.content.Intent;
import android.provider.Settings;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dialogs.ConfirmDialog;
import net.UpdateService;
import testing.TestSupport;
import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    /**
     * Set only by the update tests; tearDown closes it when it is set, so it does not outlive the
     * test.
     */
    private UpdateServer server;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.close();
    }

    /**
     * Settings → About: the app's version and, with no licence read, the demo state: the device's
     * serial to register, type Demo with every feature, no updates. (The registration the licence
     * server refuses: LicenseManagerTest, LicenseDialogTest.)
     */
    @Test
    public void showsTheVersionAndTheUnlicensedState() {
        // The licence number asserted below depends on this fixed ANDROID_ID.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be865");
        AboutFragment screen = SettingsScreens.open(R.id.menu_item_about);

        // 3.3.6 is the installed version; the update tests depend on it lying between the listed
        // 3.3.5 and 3.4.0.
        assertTrue(text(screen.getView().getRootView()).contains("Application version\n3.3.6\n"));
        assertEquals("D-3F2A-9C41-D07B-E865-FFFF", screen.findPreference("about:license-number").getSummary().toString());
        assertTrue(screen.findPreference("about:license-type").getSummary().toString().startsWith("Demo (-1) = BAZA+Zam, "));
        assertTrue(screen.findPreference("about:license-news").getSummary().toString().startsWith(" Nie od "));
    }

    /** A tap on the version asks the update server; the newer version offered is downloaded on Yes. */
    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        server = UpdateServer.start();
        byte[] apk = "APK 3.4.0".getBytes(StandardCharsets.UTF_8);
        // 3.3.5 is older than the installed 3.3.6, so only the 3.4.0 entry may be offered.
        server.addVersion(335, "3.3.5", false, "old".getBytes(StandardCharsets.UTF_8));
        server.addVersion(340, "3.4.0", true, apk);
        // Sends the app's update requests to this local server.
        TestSupport.preferences().edit().putString("general:update-server", server.getAddress()).commit();
        AboutFragment screen = SettingsScreens.open(R.id.menu_item_about);

        screen.findPreference("about:app-version").performClick();
        // The tap only records a service start; run executes it, and that run performs the version
        // check.
        run(shadowOf(context()).getNextStartedService());
        // The check finishes asynchronously, so the test polls until the offer dialog is attached.
        waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("dialog:update-found") != null);
        ConfirmDialog offer = (ConfirmDialog) screen.getChildFragmentManager().findFragmentByTag("dialog:update-found");
        assertTrue(text(offer.getView().getRootView()), text(offer.getView().getRootView()).contains("3.4.0"));

        // button1 is the dialog's Yes button. idle() lets the main looper handle the click, which
        // records a second UpdateService start for the download.
        offer.getView().findViewById(R.id.button1).performClick();
        idle();
        run(shadowOf(context()).getNextStartedService());

        File saved = new File(context().getExternalCacheDir(), "update.apk");
        // The file may still be growing, so wait for the full length before comparing the bytes.
        waitFor(() -> saved.length() == apk.length);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // The last request must fetch the offered 3.4.0 APK, not the older one.
        assertEquals("GET /update/3.4.0.apk", server.getRequests().get(server.getRequests().size() - 1));
    }

    /** Only versions newer than the installed one are offered. */
    @Test
    public void noOfferWithoutANewerVersion() throws Exception {
        server = UpdateServer.start();
        server.addVersion(335, "3.3.5", false, new byte[] { 1 });
        // 3.3.6 equals the installed version, so it is not newer and nothing is offered.
        server.addVersion(336, "3.3.6", false, new byte[] { 2 });
        TestSupport.preferences().edit().putString("general:update-server", server.getAddress()).commit();
        AboutFragment screen = SettingsScreens.open(R.id.menu_item_about);

        screen.findPreference("about:app-version").performClick();
        UpdateService service = run(shadowOf(context()).getNextStartedService());
        // The service stopping itself marks the end of the check. idle() then flushes posted
        // main-thread work, so a late dialog would appear before the null check.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        idle();

        // Exactly one request: the version list, with no download.
        assertEquals("[GET /update/version]", server.getRequests().toString());
        assertNull(screen.getChildFragmentManager().findFragmentByTag("dialog:update-found"));
    }

    /** Runs the intent in the update service, as the system would. */
    private static UpdateService run(Intent intent) {
        // Guards that the recorded start really targets UpdateService; startCommand(0, 1) delivers
        // the intent with start id 1, as a first start would.
        assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
    }
}
