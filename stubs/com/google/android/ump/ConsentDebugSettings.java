// Stand-in for Google UMP: ConsentDebugSettings, for this project's build and tests; not the real SDK.
package com.google.android.ump;

import android.content.Context;
import android.util.Log;

public class ConsentDebugSettings {
    final int geography; // 2 = not EEA

    private ConsentDebugSettings(int geography) { this.geography = geography; }

    public static class Builder {
        private int geography;

        public Builder(Context context) {}

        public Builder setDebugGeography(int value) { geography = value; return this; }

        /**
         * Only logs the id, unlike the real builder, which records it as a test device.
         */
        public Builder addTestDeviceHashedId(String id) {
            Log.i("UMP", "test device " + id);
            return this;
        }

        public ConsentDebugSettings build() { return new ConsentDebugSettings(geography); }
    }
}
