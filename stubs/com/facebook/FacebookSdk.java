// Stand-in for the Meta (Facebook) SDK: FacebookSdk, for this project's build and tests; not the real SDK.
package com.facebook;

import android.util.Log;

import java.util.Arrays;

public final class FacebookSdk {
    /**
     * These setters only log in this stub; the real SDK stores and applies each one.
     */
    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        Log.i("Meta", "FacebookSdk.setAdvertiserIDCollectionEnabled " + enabled);
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i("Meta", "FacebookSdk.setAutoLogAppEventsEnabled " + enabled);
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        Log.i("Meta", "FacebookSdk.setDataProcessingOptions " + Arrays.toString(options) + " " + country + " " + state);
    }
}
