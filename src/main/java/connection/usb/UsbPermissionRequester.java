/*
 * Asks the system for access to a USB device or accessory and blocks the caller until the answer
 * arrives or 60 seconds pass. A request returns at once when permission is already held. Otherwise
 * it registers a receiver for a private action and hands UsbManager a PendingIntent for that
 * action. It then waits on a latch that the receiver counts down, and unregisters the receiver in
 * finally.
 */
package connection.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks the user for access to a USB device or accessory and waits for the answer. It must not run
 * on the main thread, which delivers the answer.
 */
public final class UsbPermissionRequester {

    private static final String ACTION_USB_PERMISSION = "com.mayer.esale3.USB_PERMISSION";
    private static final long TIMEOUT = 60;

    private final Context context;
    private final UsbManager manager;

    public UsbPermissionRequester(Context context, UsbManager manager) {
        // Keeping the application context means the receiver registration does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.manager = manager;
    }

    public boolean request(UsbDevice device) throws InterruptedException {
        if (manager.hasPermission(device))
            return true;
        return await(device, null);
    }

    public boolean request(UsbAccessory accessory) throws InterruptedException {
        if (manager.hasPermission(accessory))
            return true;
        return await(null, accessory);
    }

    /**
     * False when the user refuses or does not answer within a minute.
     */
    private boolean await(UsbDevice device, UsbAccessory accessory) throws InterruptedException {
        final CountDownLatch answered = new CountDownLatch(1);
        // The one-element array lets the anonymous receiver store the answer. countDown and await
        // order that write before the read.
        final boolean[] granted = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                granted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                answered.countDown();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ACTION_USB_PERMISSION));
        try {
            // setPackage keeps the answer broadcast within this app.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            if (device != null)
                manager.requestPermission(device, pendingIntent);
            else
                manager.requestPermission(accessory, pendingIntent);

            // On timeout await gives false, and granted is not consulted.
            return answered.await(TIMEOUT, TimeUnit.SECONDS) && granted[0];
        } finally {
            context.unregisterReceiver(receiver);
        }
    }
}
