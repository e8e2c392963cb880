// Stand-in for Amazon APS SDK: SDK registration and settings (kept and logged), for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class AdRegistration {
    private static AdRegistration instance;
    private static String appKey, mraidVersions;
    private static DTBAdNetworkInfo networkInfo;
    private static MRAIDPolicy mraidPolicy;
    private static boolean logging, testing;
    private static DTBLogLevel logLevel;

    public static AdRegistration getInstance(String appKey, Context context) {
        AdRegistration.appKey = appKey;
        Log.i("APS", "registered app key " + appKey);
        if (instance == null) instance = new AdRegistration();
        return instance;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = Arrays.toString(versions);
        Log.i("APS", "MRAID versions " + mraidVersions);
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        networkInfo = info;
        Log.i("APS", "ad network " + info);
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
        Log.i("APS", "MRAID policy " + policy);
    }

    public static void enableLogging(boolean on) {
        logging = on;
        Log.i("APS", "logging " + on);
    }

    public static void enableLogging(boolean on, DTBLogLevel level) {
        logLevel = level;
        enableLogging(on);
        Log.i("APS", "log level " + level);
    }

    public static void enableTesting(boolean on) {
        testing = on;
        Log.i("APS", "testing " + on);
    }
}
