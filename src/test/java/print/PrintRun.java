package print;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mayer.esale3.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import printer.FiscalPrinterEmulator;
import printer.NetworkPrinter;

import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.idle;
import static testing.TestSupport.preferences;

/**
 * The printers set up as the settings screens store them, pointed at the stand-ins, and the
 * printing service run as the system runs it for an intent the app started.
 */
final class PrintRun {

    private PrintRun() {
    }

    /** The main printer on the network, each copy sent without waiting for "Continue". */
    static NetworkPrinter networkPrinter() throws IOException {
        NetworkPrinter printer = new NetworkPrinter();
        preferences().edit().putString("printer:interface", "NETWORK").putString("printer:network-address", printer.getHost())
                .putInt("printer:port", printer.getPort()).putInt("printer:delay-copy", 1).commit();
        return printer;
    }

    static FiscalPrinterEmulator fiscalPrinter(String protocol) throws IOException {
        FiscalPrinterEmulator emulator = new FiscalPrinterEmulator();
        preferences().edit().putString("fiscal:interface", "NETWORK").putString("fiscal:network-address", emulator.getHost())
                .putInt("fiscal:port", emulator.getPort()).putString("fiscal:protocol", protocol).commit();
        return emulator;
    }

    /** The next intent the app sent to the printing service, or null. */
    static Intent startedPrint() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent() != null && PrintingService.class.getName().equals(intent.getComponent().getClassName()))
                return intent;
        return null;
    }

    /**
     * A new service handles the intents in turn on its worker thread; returns the states it
     * broadcast (STATE_CHANGED intents) once it has stopped itself after the last.
     */
    static List<Intent> run(Intent... intents) throws Exception {
        return run(null, intents);
    }

    /** What the user does when a state shows; runs on the test thread. */
    interface OnState {
        void on(Intent state) throws Exception;
    }

    static List<Intent> run(OnState onState, Intent... intents) throws Exception {
        for (Intent intent : intents)
            if (intent == null)
                throw new AssertionError("no print started");
        final List<Intent> states = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent state) {
                states.add(state);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter("esale.intent.action.printer.STATE_CHANGED"));
        ServiceController<PrintingService> controller = Robolectric.buildService(PrintingService.class).create();
        for (int i = 0; i < intents.length; i++)
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        long end = System.currentTimeMillis() + 20000;
        int handled = 0;
        while (shadowOf(controller.get()).getStopSelfId() != intents.length) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("print job did not end");
            idle();
            while (onState != null && handled < states.size())
                onState.on(states.get(handled++));
            Thread.sleep(10);
        }
        idle();
        controller.destroy();
        broadcasts.unregisterReceiver(receiver);
        return states;
    }

    /** Waits until the service's worker waits (for "Continue"), then taps the notification's action. */
    static void tapAction(int titleRes) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!workerWaits()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("print job does not wait");
            Thread.sleep(10);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        for (Notification.Action action : shadowOf(manager).getNotification(R.id.notify_printing).actions)
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                idle();
                return;
            }
        throw new AssertionError("no action " + title);
    }

    private static boolean workerWaits() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().contains("PrintingService") && thread.getState() == Thread.State.WAITING
                    && thread.getStackTrace().length > 0 && "java.lang.Object".equals(thread.getStackTrace()[0].getClassName()))
                return true;
        return false;
    }

    /** The STATE codes in order, e.g. [2, 3, 5]. */
    static List<Integer> codes(List<Intent> states) {
        List<Integer> codes = new ArrayList<>();
        for (Intent state : states)
            codes.add(state.getIntExtra("esale.intent.extra.STATE", 0));
        return codes;
    }
}
