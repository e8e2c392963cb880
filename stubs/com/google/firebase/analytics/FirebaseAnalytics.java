// Stand-in for Firebase Analytics: FirebaseAnalytics, for this project's build and tests; not the real SDK.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private final Context app;
    private boolean enabled = true;

    private FirebaseAnalytics(Context app) {
        this.app = app;
    }

    // One instance per app.
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.app != app) instance = new FirebaseAnalytics(app);
        return instance;
    }

    /**
     * Only writes to logcat, with keys sorted, where the real method queues the event for upload.
     */
    public void logEvent(String name, Bundle params) {
        if (!enabled) {
            Log.i(TAG, "logEvent " + name + " dropped: collection disabled");
            return;
        }
        StringBuilder sb = new StringBuilder("logEvent ").append(name);
        if (params != null) {
            for (String k : new TreeSet<>(params.keySet())) sb.append(' ').append(k).append('=').append(params.get(k));
        }
        Log.i(TAG, sb.toString());
    }

    /**
     * Logged even while collection is disabled, which the real SDK would not collect.
     */
    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }
}
