// Stand-in for AppLovin SDK: AppLovinSdkSettings, for this project's build and tests; not the real SDK.
package com.applovin.sdk;

import android.util.Log;

public class AppLovinSdkSettings {
    /**
     * Only logs; the real SDK switches verbose logging.
     */
    public void setVerboseLogging(boolean enabled) {
        Log.i("AppLovin", "setVerboseLogging " + enabled);
    }
}
