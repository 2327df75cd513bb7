/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no reachable
 * registry serves. It keeps only the members app.util.Analytics calls and sends nothing anywhere:
 * the calls are accepted and dropped.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public void setUserProperty(String name, String value) {
    }

    public void logEvent(String name, Bundle parameters) {
    }
}
