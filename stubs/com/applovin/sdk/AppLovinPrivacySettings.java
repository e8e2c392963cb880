// Stand-in for AppLovin SDK: AppLovinPrivacySettings, for this project's build and tests; not the real SDK.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    public static Boolean doNotSell;      // null until set

    /**
     * Only logs in this stub; the real SDK records the consent value.
     */
    public static void setHasUserConsent(boolean value, Context context) {
        Log.i("AppLovin", "setHasUserConsent " + value);
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
        Log.i("AppLovin", "setDoNotSell " + value);
    }
}
