/*
 * Wraps Firebase Analytics in a process-wide singleton. init builds it from a Context: it reads
 * the usage-stats preference to switch collection on or off and sets two one-character license
 * user properties. Later callers reach it through getInstance to log events, set properties or
 * toggle collection.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics
{
    private static Analytics instance;
    private FirebaseAnalytics firebase;
    private boolean collectionEnabled;

    public static Analytics getInstance()
    {
        // init must run first; until then every call fails here instead of handing back null.
        if (instance == null)
            throw new IllegalStateException("Analytics was not initialized");

        return instance;
    }

    public static void init(Context context)
    {
        instance = new Analytics(context);
    }

    private Analytics(Context context)
    {
        // Collection stays on unless the stored preference says otherwise, so a fresh install
        // reports by default.
        boolean enableCollection = context
                .getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
                .getBoolean("general:usage-stats", true);

        collectionEnabled = enableCollection;

        firebase = FirebaseAnalytics.getInstance(context);
        firebase.setAnalyticsCollectionEnabled(enableCollection);

        LicenseManager m = LicenseManager.getInstance();

        // Each numeric value is cast to char, so each property holds a single character.
        firebase.setUserProperty("license_type", String.valueOf((char) m.getLicenseType()));
        firebase.setUserProperty("license_device", String.valueOf((char) m.getMode()));
    }

    public void setCollectionEnabled(boolean enable)
    {
        // The cached flag reflects only calls made through this class, so the early return skips
        // passing an unchanged setting to Firebase again.
        if (collectionEnabled == enable)
            return;

        collectionEnabled = enable;
        firebase.setAnalyticsCollectionEnabled(enable);
    }

    public void setUserProperty(String name, String value)
    {
        firebase.setUserProperty(name, value);
    }

    public void logEvent(String name, Bundle parameters)
    {
        firebase.logEvent(name, parameters);
    }
}
