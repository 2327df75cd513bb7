package net.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

/**
 * Switches Wi-Fi on or off and waits until the radio is in that state.
 */
public final class WifiEnabler {

    private static final long TIMEOUT = 15000;
    private static final long POLL_INTERVAL = 250;

    private final WifiManager wifiManager;

    public WifiEnabler(Context context) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns false when Wi-Fi is missing or does not reach the state within 15 seconds.
     */
    @SuppressLint("MissingPermission")
    public boolean enable(boolean enabled) throws InterruptedException {
        if (wifiManager == null)
            return false;
        if (wifiManager.isWifiEnabled() == enabled)
            return true;
        if (!wifiManager.setWifiEnabled(enabled))
            return false;

        long deadline = SystemClock.elapsedRealtime() + TIMEOUT;
        while (wifiManager.isWifiEnabled() != enabled) {
            if (SystemClock.elapsedRealtime() > deadline)
                return false;
            Thread.sleep(POLL_INTERVAL);
        }
        return true;
    }
}
