package net.solsalio;

import android.provider.Settings;
import android.text.TextUtils;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import app.ui.SyncScreen;
import b2b.B2bServer;
import content.AppPreferences;
import content.ProfileConfig;
import licensing.LicenseServer;
import sync.SyncServer;
import testing.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.TestSupport.context;
import static testing.TestSupport.db;
import static testing.TestSupport.idle;
import static testing.TestSupport.preferences;
import static testing.TestSupport.reset;
import static testing.TestSupport.sql;

/**
 * The b2b exchange (the sync screen's action -1, which licence type 66 fixes), behind the licence
 * gate: the session is put in b2b mode and asks the b2b server stand-in, then the FTP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class B2bExchangeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LicenseServer licence;
    private SyncServer ftp;
    private B2bServer b2b;
    private File served;

    @Before
    public void setUp() throws Exception {
        reset();
        licence = LicenseServer.start();
        ftp = SyncServer.start(folder.newFolder("ftp"));
        served = folder.newFolder("b2b");
        b2b = B2bServer.start(served);
        preferences().edit().putString("general:license-server", licence.getAddress())
                .putString("general:b2b-server", b2b.getAddress()).putString("general:device", "dev1").commit();
        // The device's b2b account token; the screen's action is b2b.
        context().getSharedPreferences("server_default", 0).edit().putString("token", "T0K").putInt("action-type", -1).commit();
    }

    @After
    public void tearDown() {
        b2b.close();
        ftp.close();
        licence.close();
    }

    private static void startB2b() throws Exception {
        SyncScreen.start(SyncScreen.open(SyncScreen.launch()));
        AfterGate.runB2b(AfterGate.handle(SyncScreen.startedExchange()));
        idle();
    }

    /** A file the b2b server serves, as SharedPreferences XML. */
    private void serve(String name, String entries) throws IOException {
        Files.write(new File(served, name).toPath(), Collections.singletonList(
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>" + entries + "</map>"), StandardCharsets.UTF_8);
    }

    /** A klienci.ppc row: id, NIP (column 15) and info1, the account token (column 34). */
    private static String client(String id, String nip, String token) {
        String[] row = new String[34];
        Arrays.fill(row, "");
        row[0] = id;
        row[14] = nip;
        row[33] = token;
        return TextUtils.join("\t", row);
    }

    @Test
    public void theExchangeBringsTheCompanysSettingsAndDataAndSendsWithStatistics() throws Exception {
        b2b.setActive("default", true);
        serve("default", "<string name=\"server\">127.0.0.1</string><int name=\"port\" value=\"" + ftp.getPort() + "\" />"
                + "<string name=\"path\">srv</string><string name=\"user\">3</string><string name=\"login\">" + ftp.getLogin()
                + "</string><string name=\"secret\">" + ftp.getSecret() + "</string>");
        serve("preferences", "<string name=\"general:device\">other</string><string name=\"general:database\">other.dat</string>"
                + "<string name=\"general:b2b-server\">" + b2b.getAddress() + "</string><boolean name=\"general:gross-prices\" value=\"true\" />");
        serve("profile", "<boolean name=\"preserve-sent\" value=\"true\" />");
        // Only the device's own client stays: NIP = device id, info1 = the account's token.
        ftp.prepare("b2b", "klienci.ppc", client("K1", "dev1", "T0K") + "\r\n" + client("K2", "dev2", "T0K"));
        ftp.prepare("b2b", "towary.ppc", "T1\tMLEKO\tMleko 1l");
        sql("INSERT INTO dokumenty (id, idklienta, typ, numer, brutto) VALUES (?, ?, ?, ?, ?)", "D1", "K1", "FV", 7, 12.5);
        // The device's id, from which the licence info the statistics carry is made.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be865");
        startB2b();

        assertEquals(ExchangeService.getLastStateIntent().getStringExtra("esale.intent.extra.STATE_DESCRIPTOR"), 2, AfterGate.state());
        AppPreferences settings = new AppPreferences(context());
        assertTrue(settings.isGrossPrices());
        assertEquals("dev1", settings.getDevice());
        assertEquals("default.dat", settings.getDatabase());
        // A "profile" load started before the download may still end after it: each new view
        // reloads the file while the loaded one differs from it.
        Screen.waitFor(() -> new ProfileConfig(context()).isPreserveSent());
        assertEquals("K1", db().queryString("SELECT group_concat(id) FROM klienci"));
        assertEquals("Mleko 1l", db().queryString("SELECT nazwa FROM towary WHERE id = ?", "T1"));
        assertTrue(SyncServer.readPackageFile(ftp.getPackages("dev1").get(0), "naglowki.ppc").startsWith("D1\tK1\t"));
        assertEquals(1, b2b.getStats().size());
        assertTrue(b2b.getStats().get(0), b2b.getStats().get(0).endsWith("\tdev1\t1\t12.5"));
    }

    @Test
    public void anInactiveCompanyStopsTheExchange() throws Exception {
        startB2b();

        assertEquals(3, AfterGate.state());
        assertEquals(context().getString(R.string.toast_company_prefs), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("GET /_b2b/default/status"), b2b.getRequests());
    }
}
