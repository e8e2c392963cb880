/*
 * Keeps one install's random id and groups, its session counts and its active-time banks, and
 * sends named events carrying those figures to both Firebase Analytics and AppsFlyer. getInstance
 * rebuilds the instance from the JSON that saveState wrote, so fields persist across launches; the
 * Firebase handle, prefs and editor are left out of that JSON. Active time is the saved banks plus
 * a running part taken from TOSLifecycle while the main activity is started. Every event carries
 * the per-install figures from TOSUniques first, followed by this class's own.
 */
package com.elvenor.helpers;

import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Singleton analytics hub: the install's ids and groups, session figures and the events sent to
 * Firebase and AppsFlyer. Saved as JSON in the app's prefs.
 */
public class TOSAnalytics {

    // Singleton pattern
    private static volatile TOSAnalytics sSoleInstance;

    /**
     * Null until makeAndSetIdsAndGroups fills it, then kept for as long as the saved state lasts.
     */
    public String tosId;
    public Integer tosGroup;
    public Integer tosGroupSub;
    public Integer tosGroupSubSub;

    // Timestamps in microseconds from Common.NOW_MICROS
    public Long installTimestamp;
    public Long previousSeshStartTimestamp;
    public Long previousSeshEndTimestamp;
    public Long cSeshStartTimestamp;
    public Long latestMainActivityOnStopTimestamp;

    public Integer cLTSeshCount;
    public Integer cDaysActive;
    public Integer cDaysActiveUTC;
    public int firstInstallVersionCode;
    public String firstInstallVersion;

    // Seconds the main activity was started, banked at each stop
    public BigDecimal lifetimeSecondsActiveBank;
    public BigDecimal seshSecondsActiveBank;

    @TOSExcludeFromGson
    public FirebaseAnalytics mFirebaseAnalytics;
    @TOSExcludeFromGson
    private SharedPreferences prefs;
    @TOSExcludeFromGson
    private SharedPreferences.Editor editor;

    private TOSAnalytics() {
        // Prevent a second instance through reflection
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        // The epoch is a day before any session, so the first session counts as a new day.
        this.previousSeshStartTimestamp = 0L;
        this.cLTSeshCount = 0;
        this.cDaysActive = 0;
        this.cDaysActiveUTC = 0;
        this.lifetimeSecondsActiveBank = BigDecimal.ZERO;
        this.seshSecondsActiveBank = BigDecimal.ZERO;
        // Set before the instance is published, also when Gson builds it in loadState
        this.prefs = TOSApplication.getSharedPrefs();
        this.editor = this.prefs.edit();
    }

    public static TOSAnalytics getInstance() {
        if (sSoleInstance == null) {
            synchronized (TOSAnalytics.class) {
                // Saved JSON is tried first under the lock; a new instance, with zeroed counts and
                // banks, is made only when none was saved.
                if (sSoleInstance != null) return sSoleInstance; // set by another thread meanwhile
                loadState(); // Saved state first
                if (sSoleInstance == null) sSoleInstance = new TOSAnalytics();
            }
        }
        return sSoleInstance;
    }

    public void saveState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - saveState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        // commit writes at once, so the stop time set by handleLifecycleOnStop is stored before
        // that method returns.
        editor.putString("Analytics-sSoleInstance-Object", gson.toJson(sSoleInstance));
        editor.commit();
    }

    public static void loadState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - loadState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        String retrievedJSONObject = TOSApplication.getSharedPrefs().getString("Analytics-sSoleInstance-Object", "");
        if (!retrievedJSONObject.equals("")) {
            sSoleInstance = gson.fromJson(retrievedJSONObject, TOSAnalytics.class);
        }
    }

    public void handleLifecycleOnStop() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - handleLifecycleOnStop()");
        // Marks the end of the session in progress; cDaysSincePreviousSesh counts calendar days
        // from this time.
        this.previousSeshEndTimestamp = Common.NOW_MICROS();
        saveState();
    }

    // =============================================================================================
    // Events
    // =============================================================================================
    public void sendEvent(String eventName) {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - sendEvent: " + eventName);

        Map<String, Object> params = new HashMap<>();
        // TOSAnalyticsEventParams goes second, so its keys win over unique params with the same
        // name.
        params.putAll(TOSUniques.getInstance().uniqueAnalyticsEventParams());
        params.putAll(TOSAnalyticsEventParams());

        // mFirebaseAnalytics is excluded from the saved JSON, so it is null after loadState and
        // has to be assigned on each launch before any event is sent.
        mFirebaseAnalytics.logEvent(eventName, TOSUtilities.analyticsMapToBundle(params));
        sendAfEvent(eventName, params);
    }

    // Sends the event once per install
    public void sendEventOnce(String eventName) {
        String sentKey = "Analytics_" + eventName + "Sent";
        // The sent flag is written with apply before sending, and apply updates the in-memory
        // prefs at once, so later calls return here even while the disk write is still pending.
        if (prefs.getBoolean(sentKey, false)) return;
        editor.putBoolean(sentKey, true);
        editor.apply();
        sendEvent(eventName);
    }

    public void sendAfEvent(String eventName, Map<String, Object> params) {
        AppsFlyerLib.getInstance().logEvent(TOSApplication.getAppContext(), eventName, params);
    }

    // The session figures every event carries
    public Map<String, Object> TOSAnalyticsEventParams() {
        // Each call builds a fresh map, so callers such as adalytics2Imp can add their own keys
        // without touching shared state.
        Map<String, Object> params = TOSUserPropertyParamsForAppsFlyer();
        params.put("cLTSeshCount", cLTSeshCount);
        params.put("cDaysActive", cDaysActive);
        params.put("cDaysActiveUTC", cDaysActiveUTC);
        params.put("cCurrentSeshTime", cCurrentSeshTime());
        params.put("cLTSeshTime", cLTSeshTime());
        params.put("cDaysSinceInstall", cDaysSinceInstall());
        return params;
    }

    public Map<String, Object> TOSUserPropertyParamsForAppsFlyer() {
        Map<String, Object> params = new HashMap<>();
        params.put("TOS_ID", tosId);
        params.put("TOS_GROUP", tosGroup);
        params.put("TOS_GROUP_SUB", tosGroupSub);
        params.put("TOS_GROUP_SUB_SUB", tosGroupSubSub);
        return params;
    }

    // =============================================================================================
    // Ids and groups
    // =============================================================================================
    // Keeps the id and groups that migration or saved state brought; groups are 1 to 10.
    public void makeAndSetIdsAndGroups() {
        Random random = new Random();
        // saveState stores any new values at once, so a restart before the next stop still finds
        // the same id and groups.
        if (tosId == null) tosId = TOSUtilities.randomStringWithLength(16);
        if (tosGroup == null) tosGroup = random.nextInt(10) + 1;
        if (tosGroupSub == null) tosGroupSub = random.nextInt(10) + 1;
        if (tosGroupSubSub == null) tosGroupSubSub = random.nextInt(10) + 1;
        saveState();
    }

    public void setTosIdAndGroupsProperties() {
        for (Map.Entry<String, Object> property : TOSUserPropertyParamsForAppsFlyer().entrySet()) {
            // String.valueOf turns a null id or group into the text "null".
            mFirebaseAnalytics.setUserProperty(property.getKey(), String.valueOf(property.getValue()));
        }
    }

    // =============================================================================================
    // Session figures
    // =============================================================================================
    public int cDaysSinceInstall() {
        // Zero until the install time is set; after that, calendarDayDiff counts from it to now.
        if (installTimestamp == null) return 0;
        return TOSUtilities.calendarDayDiff(installTimestamp, Common.NOW_MICROS());
    }

    public int cDaysSincePreviousSesh() {
        if (previousSeshEndTimestamp == null) return 0;
        return TOSUtilities.calendarDayDiff(previousSeshEndTimestamp, Common.NOW_MICROS());
    }

    // Whole seconds active in this session
    public Long cCurrentSeshTime() {
        // longValue drops the fraction: 40.8 banked plus 3.6 running is 44.4 and reports 44.
        return seshSecondsActiveBank.add(secondsSinceActivityStart()).longValue();
    }

    // Whole seconds active in the app's lifetime
    public Long cLTSeshTime() {
        // The same truncation applies over the lifetime bank, the session bank and the running
        // part: 100.5 + 40.8 + 3.6 = 144.9 gives 144.
        return lifetimeSecondsActiveBank.add(seshSecondsActiveBank).add(secondsSinceActivityStart()).longValue();
    }

    // The running part, counted only while the main activity is started (not yet banked at a stop)
    private BigDecimal secondsSinceActivityStart() {
        TOSLifecycle lifecycle = TOSLifecycle.getInstance();
        // A stop at or after the latest activity start means that stretch is already banked, and
        // adding the running part again would count it twice; a start at 4,000,000 and a stop at
        // 5,000,000 give zero here.
        if (latestMainActivityOnStopTimestamp != null && latestMainActivityOnStopTimestamp >= lifecycle.cActivityOnStartTimestamp) {
            return BigDecimal.ZERO;
        }
        return lifecycle.cSecSinceActive();
    }
}
