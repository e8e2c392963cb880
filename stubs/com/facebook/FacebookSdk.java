// Stand-in for the Meta (Facebook) SDK: FacebookSdk, for this project's build and tests; not the real SDK.
package com.facebook;

import android.util.Log;

import java.util.Arrays;

public final class FacebookSdk {
    // Kept settings, readable by a run.
    public static boolean advertiserIDCollectionEnabled = true, autoLogAppEventsEnabled = true;
    public static String[] dataProcessingOptions = new String[0];
    public static int dataProcessingCountry, dataProcessingState;

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
        Log.i("Meta", "FacebookSdk.setAdvertiserIDCollectionEnabled " + enabled);
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
        Log.i("Meta", "FacebookSdk.setAutoLogAppEventsEnabled " + enabled);
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
        Log.i("Meta", "FacebookSdk.setDataProcessingOptions " + Arrays.toString(options) + " " + country + " " + state);
    }
}
