// Stand-in for Google Play services: AdvertisingIdClient, for this project's build and tests;
// not the real SDK.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    // The id is made once and kept in the stand-in's own preferences file.
    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Any thread works here; the real call refuses the main thread.
        SharedPreferences prefs = context.getSharedPreferences("advertising_id_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id);
    }

    public static class Info {
        private final String id;

        private Info(String id) { this.id = id; }

        public String getId() { return id; }
        /**
         * Always false; the real value follows the user's setting.
         */
        public boolean isLimitAdTrackingEnabled() { return false; }
    }
}
