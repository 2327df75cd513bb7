package net.solsalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import widget.Toaster;

/**
 * Headless fragment that follows ExchangeService's state broadcasts for the screen that started
 * an exchange: whether one is running, and the error when it fails.
 */
public final class ExchangeServiceFragment extends Fragment {

    /** The exchange was started by itself (module opened with autoRun), not by the user. */
    public boolean autoRun;

    private boolean running;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStateChanged(intent);
        }
    };

    /**
     * True between the exchange's start and its end (done, failed or cancelled), as the last
     * state broadcast tells.
     */
    public static boolean isExchangeRunning() {
        return isRunningState(ExchangeService.getLastStateIntent());
    }

    private static boolean isRunningState(Intent stateIntent) {
        if (stateIntent == null)
            return false;
        int state = stateIntent.getIntExtra("esale.intent.extra.STATE", -1);
        return state == 0 || state == 1;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = isExchangeRunning();
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(receiver, new IntentFilter("esale.intent.action.exchange.STATE_CHANGED"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void onStateChanged(Intent intent) {
        running = isRunningState(intent);
        // State 3: the exchange failed; the descriptor is the reason.
        if (intent.getIntExtra("esale.intent.extra.STATE", -1) == 3 && getContext() != null) {
            String message = intent.getStringExtra("esale.intent.extra.STATE_DESCRIPTOR");
            if (message != null)
                Toaster.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
