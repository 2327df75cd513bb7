package net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

public final class NetworkUtil {

    private NetworkUtil() {
    }

    private static ConnectivityManager manager(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when the active network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = manager(context);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager cm = manager(context);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the active network may charge for data (mobile data, a metered hotspot).
     */
    public static boolean isMetered(Context context) {
        ConnectivityManager cm = manager(context);
        return cm != null && ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }
}
