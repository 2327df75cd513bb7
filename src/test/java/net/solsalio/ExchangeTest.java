package net.solsalio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.os.OperationCanceledException;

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
import java.util.List;

import activities.MainActivity;
import app.ui.SyncFragment;
import app.ui.SyncScreen;
import content.AppPreferences;
import licensing.LicenseServer;
import preference.IntegerListPreference;
import sync.SyncServer;
import testing.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.context;
import static testing.TestSupport.db;
import static testing.TestSupport.idle;
import static testing.TestSupport.preferences;
import static testing.TestSupport.reset;
import static testing.TestSupport.sql;

/**
 * Exchanges started from the sync screen, against the server stand-in, behind the licence gate.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LicenseServer licence;
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        licence = LicenseServer.start();
        server = SyncServer.start(folder.newFolder("ftp"));
        preferences().edit().putString("general:license-server", licence.getAddress()).putString("general:device", "dev1").commit();
        context().getSharedPreferences("server_default", 0).edit().putString("server", server.getHost())
                .putInt("port", server.getPort()).putString("path", "srv").putString("user", "3")
                .putString("login", server.getLogin()).putString("secret", server.getSecret()).commit();
    }

    @After
    public void tearDown() {
        server.close();
        licence.close();
    }

    /** The sync screen with its action set (0 send, 1 receive), started; the service stopped at the licence check. */
    private ExchangeService startFromScreen(MainActivity activity, int action) {
        context().getSharedPreferences("server_default", 0).edit().putInt("action-type", action).commit();
        SyncScreen.start(SyncScreen.open(activity));
        Intent intent = SyncScreen.startedExchange();
        assertTrue(Screen.text(activity), intent != null);
        ExchangeService service = AfterGate.handle(intent);
        idle();
        // The screen tells why the exchange stopped.
        assertEquals(context().getString(R.string.exchange_error_demo), ShadowToast.getTextOfLatestToast());
        return service;
    }

    @Test
    public void sendingWritesDocumentsAndClientsToTheServer() throws Exception {
        sql("INSERT INTO klienci (id, skrot, nazwa1, nowy) VALUES (?, ?, ?, 1)", "K1", "Kowalski", "Jan Kowalski");
        sql("INSERT INTO dokumenty (id, idklienta, typ, numer, brutto) VALUES (?, ?, ?, ?, ?)", "D1", "K1", "FV", 7, 12.5);
        // Not ready to go: a document left unrealized (status -1).
        sql("INSERT INTO dokumenty (id, idklienta, typ, numer, status) VALUES (?, ?, ?, ?, -1)", "D2", "K1", "FV", 8);
        AfterGate.run(startFromScreen(SyncScreen.launch(), 0));

        assertEquals(2, AfterGate.state());
        List<File> packages = server.getPackages("dev1");
        assertEquals(1, packages.size());
        assertTrue(SyncServer.readPackageFile(packages.get(0), "klienci.ppc").startsWith("K1\tKowalski\tJan Kowalski\t"));
        String documents = SyncServer.readPackageFile(packages.get(0), "naglowki.ppc");
        assertTrue(documents, documents.startsWith("D1\tK1\t\tFV\t7\t0\t") && !documents.contains("D2"));
        // Sent: the document leaves the device, the client is no longer new; D2 stays.
        assertEquals("D2", db().queryString("SELECT group_concat(id) FROM dokumenty"));
        assertEquals(0, db().queryInt("SELECT count(*) FROM klienci WHERE nowy != 0"));
    }

    @Test
    public void sentDocumentsStayFlaggedSentWhenTheProfileKeepsThem() throws Exception {
        // The company's profile (profile_<database>, the copy the app reads).
        context().getSharedPreferences("profile_default", 0).edit().putBoolean("preserve-sent", true).commit();
        sql("INSERT INTO dokumenty (id, idklienta, typ, numer) VALUES (?, ?, ?, ?)", "D1", "K1", "FV", 7);
        AfterGate.run(startFromScreen(SyncScreen.launch(), 0));

        assertTrue(SyncServer.readPackageFile(server.getPackages("dev1").get(0), "naglowki.ppc").startsWith("D1\t"));
        assertEquals(1, db().queryInt("SELECT flagi FROM dokumenty WHERE id = ?", "D1"));
    }

    @Test
    public void theLastDataGoesAgainAsANewPackage() throws Exception {
        sql("INSERT INTO dokumenty (id, idklienta, typ, numer) VALUES (?, ?, ?, ?)", "D1", "K1", "FV", 7);
        MainActivity activity = SyncScreen.launch();
        AfterGate.run(startFromScreen(activity, 0));
        // Package folders are named by the second.
        Thread.sleep(1100);
        SyncFragment screen = (SyncFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment:module");
        ((IntegerListPreference) screen.findPreference("exchange:data-type")).setValue(6);
        SyncScreen.start(screen);
        AfterGate.run(AfterGate.handle(SyncScreen.startedExchange()));

        List<File> packages = server.getPackages("dev1");
        assertEquals(2, packages.size());
        assertTrue(SyncServer.readPackageFile(packages.get(1), "naglowki.ppc").startsWith("D1\t"));
    }

    @Test
    public void receivingImportsThePreparedTablesAndTheListsShowThem() throws Exception {
        server.prepare("dev1", "klienci.ppc", "K7\tNowak\tAnna Nowak\r\nK8\tZielinski\tPiotr Zielinski");
        server.prepare("dev1", "towary.ppc", "T1\tMLEKO\tMleko 1l");
        MainActivity activity = SyncScreen.launch();
        AfterGate.run(startFromScreen(activity, 1));

        assertEquals(2, AfterGate.state());
        assertEquals(1, server.getRequests().size());
        assertEquals(2, db().queryInt("SELECT count(*) FROM klienci WHERE id IN ('K7', 'K8')"));
        assertEquals("Mleko 1l", db().queryString("SELECT nazwa FROM towary WHERE id = ?", "T1"));
        activity.onBackPressed();
        idle();
        SyncScreen.openModule(activity, R.id.menu_item_modules_clients);
        assertShown(activity, "Nowak", "Zielinski");
        SyncScreen.openModule(activity, R.id.menu_item_modules_merchandise);
        assertShown(activity, "Mleko 1l");
    }

    /** Waits for the list's loader, then checks the texts shown. */
    private static void assertShown(MainActivity activity, String... texts) {
        Screen.waitFor(() -> Screen.text(activity).contains(texts[0]));
        String shown = Screen.text(activity);
        for (String text : texts)
            assertTrue(shown, shown.contains(text));
    }

    @Test
    public void cancellingFromTheNotificationStopsTheExchangeWithTheCancelledState() throws Exception {
        server.setAnswering(false);
        final ExchangeService service = startFromScreen(SyncScreen.launch(), 1);
        final Throwable[] ended = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                AfterGate.run(service);
            } catch (Throwable e) {
                ended[0] = e;
            }
        });
        worker.setDaemon(true);
        worker.start();
        // The request is on the server; the app waits for its answer.
        File request = new File(server.getRoot(), "srv/esale3/toppc.dev1.cmd");
        for (long end = System.currentTimeMillis() + 10000; !request.exists() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        Notification notification = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.notify_exchange);
        notification.actions[0].actionIntent.send();
        idle();
        worker.join(10000);

        assertFalse(worker.isAlive());
        assertTrue(String.valueOf(ended[0]), ended[0] instanceof OperationCanceledException);
        assertEquals(4, AfterGate.state());
        assertEquals(context().getString(R.string.exchange_error),
                ExchangeService.getLastStateIntent().getStringExtra("esale.intent.extra.STATE_DESCRIPTOR"));
    }

    @Test
    public void documentUpdatesBringOnlyTheStockChanges() throws Exception {
        sql("INSERT INTO towary (id, nazwa, stan) VALUES (?, ?, ?)", "T1", "Mleko", 10);
        sql("INSERT INTO towary (id, nazwa, stan) VALUES (?, ?, ?)", "T2", "Chleb", 5);
        server.prepare("dev1", "klienci.ppc", "K7\tNowak\tAnna Nowak");
        // T1: 3 more; T2: the stock is now 4.
        server.prepare("dev1", "stany.ppc", "T1\t3\t0\r\nT2\t4\t1");
        // What the screen sends for "Document updates", an entry its licence offers.
        Intent intent = new Intent("esale.intent.action.exchange.EXCHANGE", null, context(), ExchangeService.class)
                .putExtra("esale.intent.extra.ACTION", 1).putExtra("esale.intent.extra.CONTENT_TYPE", 0)
                .putExtra("esale.intent.extra.INCREMENTAL", true);
        AfterGate.run(AfterGate.handle(intent));

        assertTrue(server.getRequests().get(0).endsWith("\n#inc#\r\n"));
        assertEquals(13, db().queryInt("SELECT stan FROM towary WHERE id = ?", "T1"));
        assertEquals(4, db().queryInt("SELECT stan FROM towary WHERE id = ?", "T2"));
        assertEquals(0, db().queryInt("SELECT count(*) FROM klienci"));
        assertEquals(0, db().queryInt("SELECT count(*) FROM stany"));
    }

    @Test
    public void receivedSettingsTakeEffectAndKeepTheDeviceAndDatabase() throws Exception {
        preferences().edit().putString("fiscal:network-address", "192.168.1.5").commit();
        File received = new File(server.getRoot(), "srv/esale3/dev1/preferences.xml");
        received.getParentFile().mkdirs();
        java.nio.file.Files.write(received.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "<string name=\"general:device\">other</string>\n<string name=\"general:database\">other.dat</string>\n"
                + "<string name=\"fiscal:network-address\">10.20.30.40</string>\n</map>\n").getBytes("UTF-8"));
        String database = new AppPreferences(context()).getDatabase();
        // Receive (1) settings (4), as the screen sends it.
        Intent intent = new Intent("esale.intent.action.exchange.EXCHANGE", null, context(), ExchangeService.class)
                .putExtra("esale.intent.extra.ACTION", 1).putExtra("esale.intent.extra.CONTENT_TYPE", 4);
        AfterGate.run(AfterGate.handle(intent));

        AppPreferences settings = new AppPreferences(context());
        assertEquals("10.20.30.40", settings.getFiscalSettings().networkAddress);
        assertEquals("dev1", settings.getDevice());
        assertEquals(database, settings.getDatabase());
    }

    @Test
    public void anAnswerWithNoKnownTableFailsAndIsRemovedFromTheServer() throws Exception {
        server.prepare("dev1", "faktury.ppc", "F1");
        try {
            AfterGate.run(startFromScreen(SyncScreen.launch(), 1));
            fail();
        } catch (ExchangeException e) {
            assertEquals(context().getString(R.string.exchange_error_no_data), e.getLocalizedMessage());
        }
        // Gone, so the next exchange asks again instead of taking the same answer.
        assertEquals(0, new File(server.getRoot(), "srv/esale3/dev1/toppc").list().length);
    }
}
