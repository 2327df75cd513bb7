package app.ui;

import android.content.Intent;

import com.mayer.esale3.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import activities.MainActivity;
import net.solsalio.ExchangeService;

import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.idle;

/**
 * The sync screen as a user reaches it: the launcher, then the exchange module in the module list.
 */
public final class SyncScreen {

    private SyncScreen() {
    }

    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Opens a module by its item in the module list. */
    public static void openModule(MainActivity activity, int itemId) {
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public static SyncFragment open(MainActivity activity) {
        openModule(activity, R.id.menu_item_modules_exchange);
        return (SyncFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment:module");
    }

    /** Taps "Start". */
    public static void start(SyncFragment screen) {
        screen.onPreferenceTreeClick(screen.findPreference("exchange:start"));
        idle();
    }

    /** The exchange the screen asked the system to run, null when none. */
    public static Intent startedExchange() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent() != null && ExchangeService.class.getName().equals(intent.getComponent().getClassName()))
                return intent;
        return null;
    }
}
