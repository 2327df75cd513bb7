/*
 * Joins a Wi-Fi Direct group with a device by its MAC address and opens a TCP channel to the group
 * owner. open() registers a receiver for connection changes and asks the system to connect using
 * push-button WPS. It then blocks for up to 30 s on a latch that the receiver's connection-info
 * callback releases once a formed group with an owner address is reported. The receiver is always
 * unregistered before the socket is opened. Both callbacks run on the main thread, so open() must
 * be called from another thread, or the wait ends in the timeout.
 */
package net.wifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import net.SocketConnector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens a TCP connection to a printer over Wi-Fi Direct: joins the printer's group, then connects
 * to the group owner (the printer) on the given port.
 */
public final class WifiConnector {

    /**
     * Seconds, as used by the await below.
     */
    private static final long TIMEOUT = 30;

    private WifiConnector() {
    }

    @SuppressLint("MissingPermission")
    public static ByteChannel open(Context context, String macAddress, int port) throws IOException, InterruptedException {
        // Rejected before any system service is touched.
        if (macAddress == null || macAddress.length() == 0)
            throw new IOException("No Wi-Fi Direct device");

        // The application context keeps the receiver and the channel independent of any activity's
        // lifetime.
        final Context appContext = context.getApplicationContext();
        final WifiP2pManager manager = (WifiP2pManager) appContext.getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager == null)
            throw new IOException("Wi-Fi Direct not supported");

        // The channel delivers its callbacks on the main looper; the null listener means a lost
        // channel is not reported.
        final WifiP2pManager.Channel channel = manager.initialize(appContext, Looper.getMainLooper(), null);
        // Count of one: the first qualifying connection info releases the waiting thread.
        final CountDownLatch connected = new CountDownLatch(1);
        // A one-slot array lets the callback hand the info out of the anonymous class. The latch
        // makes the write visible to the waiting thread.
        final WifiP2pInfo[] result = new WifiP2pInfo[1];

        // The connection info is asked for once the group is formed.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts for a connection that is not up, including the sticky one delivered
                // on registration, are ignored.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null || !networkInfo.isConnected())
                    return;
                manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                        // Info without a formed group or an owner address keeps the wait going.
                        // Further matches after the first only count down a latch already at zero.
                        if (info != null && info.groupFormed && info.groupOwnerAddress != null) {
                            result[0] = info;
                            connected.countDown();
                        }
                    }
                });
            }
        };
        appContext.registerReceiver(receiver, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        try {
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = macAddress;
            config.wps.setup = WpsInfo.PBC;
            // With no action listener, a refused request shows up only as the timeout below.
            manager.connect(channel, config, null);

            // await returns false after 30 s with no qualifying info.
            if (!connected.await(TIMEOUT, TimeUnit.SECONDS))
                throw new IOException("Wi-Fi Direct connection timeout");
        } finally {
            // Runs on success, timeout or interrupt, so the receiver never outlives this call.
            appContext.unregisterReceiver(receiver);
        }

        // result[0] is set here, because the wait above succeeded.
        return SocketConnector.connect(new InetSocketAddress(result[0].groupOwnerAddress, port));
    }
}
