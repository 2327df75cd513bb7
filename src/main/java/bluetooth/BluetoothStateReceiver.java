/*
 * Turns the Bluetooth adapter on or off and blocks the calling thread until the adapter reports
 * the new state or 30 seconds pass. setBluetoothEnabled registers this object for adapter state
 * broadcasts only for the length of one request. It asks the adapter to change, then waits on the
 * shared lock. onReceive notifies that lock when a broadcast reports a final on or off state. The
 * result is then read back from the adapter itself.
 */
package bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

import com.mayer.esale3.R;

import java.io.IOException;

public final class BluetoothStateReceiver extends BroadcastReceiver {

    private Context context;
    private IntentFilter filter;
    private BluetoothAdapter adapter;
    private final Object lock = new Object();


    public BluetoothStateReceiver(Context context, BluetoothAdapter adapter) {
        if (context == null)
            throw new IllegalArgumentException("Context is null");

        // Only the application context is kept, so the receiver does not hold on to the caller's
        // activity or service.
        this.context = context.getApplicationContext();
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The default adapter can itself be null on hardware without Bluetooth;
        // setBluetoothEnabled then throws instead of proceeding.
        this.adapter = adapter == null ? BluetoothAdapter.getDefaultAdapter() : adapter;
    }


    @SuppressLint("MissingPermission")
    public boolean setBluetoothEnabled(boolean value) throws IOException, InterruptedException {
        // From Android 12 the enable and disable calls need the runtime BLUETOOTH_CONNECT grant;
        // without it the caller gets an IOException whose text includes a user-facing message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED) {

            throw new IOException("No bluetooth permissions\n\n" +
                    context.getString(R.string.toast_no_permission_fiscal_printer_bluetooth));
        }

        if (adapter == null)
            throw new IOException("Bluetooth not supported");

        int expectedState = value ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        // When the adapter is already in the requested state, this returns true without
        // registering the receiver or touching the adapter.
        if (adapter.getState() == expectedState)
            return true;

        // From Android 14 a context-registered receiver must declare an export flag; system
        // broadcasts such as the adapter state change still arrive when it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, filter);

        try {
            // A false return from enable or disable means the request was refused; the finally
            // block still unregisters.
            if ((value && !adapter.enable()) || (!value && !adapter.disable()))
                return false;

            // Woken up by onReceive once the adapter reaches a final state
            synchronized (lock) {
                // The outcome comes from the adapter state, not from being woken, so a timeout
                // still returns true if the target was reached. If the adapter settled in the
                // other state, it returns false.
                lock.wait(30000);
                return adapter.getState() == expectedState;
            }
        }
        finally {
            // Unregistering in finally covers every exit, including the refused request and an
            // InterruptedException from the wait.
            context.unregisterReceiver(this);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (!filter.hasAction(action))
            return;

        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                // Only the final states wake the waiter; TURNING_ON, TURNING_OFF and a missing
                // extra (read as Integer.MIN_VALUE) are ignored.
                if (newState == BluetoothAdapter.STATE_OFF || newState == BluetoothAdapter.STATE_ON) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
                break;
        }
    }
}
