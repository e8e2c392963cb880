// Stand-in for the Meta Audience Network SDK: AdSettings, for this project's build and tests; not the real SDK.
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public final class AdSettings {
    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    /**
     * Only logs here; the real SDK applies these options.
     */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
        Log.i("Meta", "AdSettings.setDataProcessingOptions " + Arrays.toString(options) + " " + country + " " + state);
    }
}
