/*
 * Checks that the sync screen refuses to start an exchange in three cases, each with its own
 * message. The cases are no network, receiving while unsent documents exist, and a lock on the
 * chosen direction. Each test sets the condition first, then opens the screen through SyncScreen
 * and starts it. It asserts the message in the activity's text and that SyncScreen.startedExchange
 * is null.
 */
package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import activities.MainActivity;
import preference.IntegerListPreference;
import testing.Screen;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.context;
import static testing.TestSupport.reset;
import static testing.TestSupport.sql;

/**
 * The sync screen's checks before an exchange: each refusal shows its message and starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncFragmentTest {

    @Before
    public void setUp() {
        // Runs before every test, so each starts just after reset.
        reset();
    }

    @Test
    public void noNetworkRefusesWithItsMessage() {
        // A null active network info makes the shadowed connectivity manager report no connection.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = SyncScreen.launch();
        SyncScreen.start(SyncScreen.open(activity));
        assertTrue(Screen.text(activity), Screen.text(activity).contains("No network connection."));
        assertNull(SyncScreen.startedExchange());
    }

    @Test
    public void receivingWithUnsentDocumentsRefusesWithItsMessage() {
        // action-type 1 in the "server_default" preferences selects receiving, and D1 stands as a
        // document that has not been sent.
        context().getSharedPreferences("server_default", 0).edit().putInt("action-type", 1).commit();
        sql("INSERT INTO dokumenty (id, idklienta, typ, numer) VALUES (?, ?, ?, ?)", "D1", "K1", "FV", 1);
        MainActivity activity = SyncScreen.launch();
        SyncScreen.start(SyncScreen.open(activity));
        assertTrue(Screen.text(activity), Screen.text(activity).contains("Some documents have not been sent yet."));
        assertNull(SyncScreen.startedExchange());
    }

    @Test
    public void locksRefuseTheirDirectionWithItsMessage() {
        // lock_type 4 in admin is paired with action-type 0 (sending) and must bring the
        // sending-locked message.
        sql("REPLACE INTO admin VALUES (?, ?)", "lock_type", 4);
        context().getSharedPreferences("server_default", 0).edit().putInt("action-type", 0).commit();
        MainActivity activity = SyncScreen.launch();
        SyncFragment screen = SyncScreen.open(activity);
        SyncScreen.start(screen);
        assertTrue(Screen.text(activity), Screen.text(activity).contains("Sending data is locked."));

        // lock_type 2 is paired with receiving below and must bring the receiving-locked message.
        sql("REPLACE INTO admin VALUES (?, ?)", "lock_type", 2);
        ((IntegerListPreference) screen.findPreference("exchange:action-type")).setValue(1);
        SyncScreen.start(screen);
        assertTrue(Screen.text(activity), Screen.text(activity).contains("Receiving data is locked."));
        // Checked once after both refusals: neither start launched an exchange.
        assertNull(SyncScreen.startedExchange());
    }
}
