package print;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A headless fragment that follows the print jobs of PrintingService (its state broadcasts) while
 * its host lives, and tells the host's callback when the last queued job has finished. It is kept
 * over configuration changes and then reports to its recreated host.
 */
public class PrintingFragment extends Fragment {
    public interface PrintingCallback {
        void onPrintingFinished();
    }

    private PrintingCallback callback;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State 5: a job has finished; FINISHED tells that no other job is queued.
            if (intent.getIntExtra("esale.intent.extra.STATE", 0) == 5
                    && intent.getBooleanExtra("esale.intent.extra.FINISHED", false)
                    && callback != null) {
                callback.onPrintingFinished();
            }
        }
    };

    public PrintingFragment() {
        setRetainInstance(true);
    }

    public void setCallback(PrintingCallback callback) {
        this.callback = callback;
    }

    /**
     * The host (parent fragment, else activity) that is a PrintingCallback becomes the callback
     * again after it has been recreated.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (getParentFragment() instanceof PrintingCallback) {
                callback = (PrintingCallback)getParentFragment();
            } else if (context instanceof PrintingCallback) {
                callback = (PrintingCallback)context;
            }
        }
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getContext().getApplicationContext())
                .registerReceiver(stateReceiver, new IntentFilter("esale.intent.action.printer.STATE_CHANGED"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(stateReceiver);
        super.onDestroy();
    }
}
