// Stand-in for AppLovin SDK: AppLovinSdkSettings, for this project's build and tests; not the real SDK.
package com.applovin.sdk;

import android.util.Log;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
        Log.i("AppLovin", "setVerboseLogging " + enabled);
    }
}
