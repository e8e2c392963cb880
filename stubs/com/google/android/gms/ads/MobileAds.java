// Stand-in for Google Mobile Ads SDK: SDK start-up and the test switches, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    // Test switches: loads answer no fill; revenue of each paid event (micros, USD);
    // mediation table: ad unit id -> {custom event class name, server parameter} (interstitials).
    public static boolean noFill = false;
    public static long revenueMicros = 0;
    public static final Map<String, String[]> customEvents = new HashMap<>();

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("AdMob", "initialize");
        final long start = SystemClock.elapsedRealtime();
        // Completes on the next main-thread turn and lists only the AdMob adapter as Ready; the
        // real SDK reports each mediation adapter it starts.
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, AdapterStatus> map = new HashMap<>();
            map.put(AdMobAdapter.class.getName(),
                    new AdapterStatus("Ready", (int) (SystemClock.elapsedRealtime() - start)));
            Log.i("AdMob", "onInitializationComplete " + map.keySet());
            listener.onInitializationComplete(new InitializationStatus(map));
        });
    }
}
