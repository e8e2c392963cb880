/*
 * Counts ad requests, loads, failures, impressions and clicks per ad format, in both a lifetime
 * map and a session map, and sums impression revenue into a BigDecimal total. getInstance makes
 * one instance lazily and first tries to rebuild it from the JSON that saveState wrote to the
 * helpers' prefs, so counts survive restarts. Each revenue callback also sends an impression event
 * to Firebase and AppsFlyer through TOSAnalytics, but only when both the global switch and this
 * install's sampling flag allow it.
 */
package com.elvenor.helpers;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Singleton ad analytics: counts of ad events per format, for the lifetime and the session, and
 * impression-level revenue. Saved as JSON in the app's prefs.
 */
public class TOSAdalytics {

    // Singleton pattern
    private static volatile TOSAdalytics sSoleInstance;

    // Format ("full", "banner") to event ("req", "load", "fail", "imp", "click") to count
    public Map<String, Map<String, Integer>> adLTGeneralData;
    public Map<String, Map<String, Integer>> adSessionGeneralData;

    // Lifetime impression-level revenue
    public BigDecimal cLTImpLevRev;

    // Decided once per install, ADALYTICS2_SAMPLE_PCNT percent of installs send the impressions
    public boolean sendAllAdalytics2Events;

    // Microseconds; the epoch until the first full-screen impression
    public long lastFullImpTimestamp;

    @TOSExcludeFromGson
    private SharedPreferences prefs;
    @TOSExcludeFromGson
    private SharedPreferences.Editor editor;

    private TOSAdalytics() {
        // Prevent a second instance through reflection
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        this.adLTGeneralData = new HashMap<>();
        this.adSessionGeneralData = new HashMap<>();
        this.cLTImpLevRev = BigDecimal.ZERO;
        // nextInt(100) gives 0 to 99, so a sample of 10 makes the flag true for draws 0 to 9; when
        // the instance is rebuilt from saved JSON, the stored value replaces this draw.
        this.sendAllAdalytics2Events = new Random().nextInt(100) < TOSUniques.ADALYTICS2_SAMPLE_PCNT;
        // Set before the instance is published, also when Gson builds it in loadState
        this.prefs = TOSApplication.getSharedPrefs();
        this.editor = this.prefs.edit();
    }

    public static TOSAdalytics getInstance() {
        // Checked again inside the lock; loadState may set sSoleInstance from saved JSON, and a
        // fresh instance is built only when nothing was saved.
        if (sSoleInstance == null) {
            synchronized (TOSAdalytics.class) {
                if (sSoleInstance != null) return sSoleInstance; // set by another thread meanwhile
                loadState(); // Saved state first
                if (sSoleInstance == null) sSoleInstance = new TOSAdalytics();
            }
        }
        return sSoleInstance;
    }

    public void saveState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdalytics - saveState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        // The shared instance is serialized without the excluded prefs and editor; commit writes
        // synchronously, so the state is stored before this call returns.
        editor.putString("TOSAdalytics-sSoleInstance-Object", gson.toJson(sSoleInstance));
        editor.commit();
    }

    public static void loadState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdalytics - loadState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        String retrievedJSONObject = TOSApplication.getSharedPrefs().getString("TOSAdalytics-sSoleInstance-Object", "");
        // An empty default means nothing was saved; sSoleInstance then stays null and getInstance
        // builds a new one.
        if (!retrievedJSONObject.equals("")) {
            sSoleInstance = gson.fromJson(retrievedJSONObject, TOSAdalytics.class);
        }
    }

    public void handleLifecycleOnStop() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdalytics - handleLifecycleOnStop()");
        saveState();
    }

    public void logGeneralAdDataEvent(String event, String format) {
        // computeIfAbsent adds the format's inner map on first use, and merge starts the event at
        // 1 or adds 1; two "imp" calls for "full" leave {full={imp=2}} in both maps.
        adLTGeneralData.computeIfAbsent(format, k -> new HashMap<>()).merge(event, 1, Integer::sum);
        adSessionGeneralData.computeIfAbsent(format, k -> new HashMap<>()).merge(event, 1, Integer::sum);
    }

    // An impression's revenue, from AdMob paid events and MAX revenue callbacks
    public void adalytics2Imp(String networkAdUnitId, double revenue, String precision, String currency) {
        // Added before the sampling check, so the lifetime total includes every impression whether
        // or not it is sent; valueOf uses the double's shortest decimal text, so 0.5 adds exactly
        // 0.5.
        cLTImpLevRev = cLTImpLevRev.add(BigDecimal.valueOf(revenue));

        if (!TOSUniques.SEND_ADALYTICS2 || !sendAllAdalytics2Events) return;

        Map<String, Object> eventParams = new HashMap<>();
        // Later putAll and put calls replace earlier keys, so TOSAnalytics params override any
        // unique params with the same name.
        eventParams.putAll(TOSUniques.getInstance().uniqueAdalytics2EventParams());
        eventParams.putAll(TOSAnalytics.getInstance().TOSAnalyticsEventParams());
        eventParams.put("cNetworkAdUnitId", TOSUtilities.limitStrTo100(networkAdUnitId));
        eventParams.put("cRevenue", revenue);
        eventParams.put("cPrecision", precision);
        eventParams.put("cCurrency", currency);
        eventParams.put("cLTImpLevRev", cLTImpLevRev);

        TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cAdalytics2Imp", TOSUtilities.analyticsMapToBundle(eventParams));
        TOSAnalytics.getInstance().sendAfEvent("cAdalytics2Imp", eventParams);
    }
}
