// Stand-in for Amazon APS SDK: SDK registration and settings (logged), for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class AdRegistration {
    private static AdRegistration instance;

    /**
     * Only logs the key and keeps an empty instance, while the APS SDK sets up its registration
     * here.
     */
    public static AdRegistration getInstance(String appKey, Context context) {
        Log.i("APS", "registered app key " + appKey);
        if (instance == null) instance = new AdRegistration();
        return instance;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        Log.i("APS", "MRAID versions " + Arrays.toString(versions));
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        Log.i("APS", "ad network " + info);
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        Log.i("APS", "MRAID policy " + policy);
    }

    public static void enableLogging(boolean on) {
        Log.i("APS", "logging " + on);
    }

    public static void enableLogging(boolean on, DTBLogLevel level) {
        enableLogging(on);
        Log.i("APS", "log level " + level);
    }

    public static void enableTesting(boolean on) {
        Log.i("APS", "testing " + on);
    }
}
