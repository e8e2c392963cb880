/*
 * Wraps Firebase Remote Config as a lazily created singleton. initRemoteConfig sets a 15-minute
 * minimum fetch interval and the XML defaults, then starts a fetch. fetchAndActivateServerValues
 * fetches, and on success activates the values, reports analytics events through TOSAnalytics and
 * broadcasts a local completion intent; on fetch failure it reports a failure event instead. The
 * in-progress flag, start timestamp and request counter are instance fields shared by these steps
 * and read inside the asynchronous callbacks. xmlDefaultsToMap and logConfigValues read the same
 * defaults resource to print defaults beside active values when debug logging is on.
 */
package com.elvenor.helpers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.elvenor.solitaireGP.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * initRemoteConfig must run before fetching or logging, because both dereference
 * mFirebaseRemoteConfig, which is only assigned there.
 */
public class TOSRemoteConfig {

    // singleton pattern - allowing one and only one instance
    private static volatile TOSRemoteConfig sSoleInstance;

    // private constructor to protect from using "new" externally
    private TOSRemoteConfig() {
        //Prevent from the reflection api.
        if (sSoleInstance != null) {
            // Blocks a second instance built through reflection once the singleton exists; the
            // first construction passes because the field is still null at that point.
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        // init shared prefs
        prefs = TOSApplication.getSharedPrefs();
        // One editor is kept and reused for every preference write, including the first-activation
        // flag set in the activate callback.
        editor = prefs.edit();

        requests = 0;
        responses = 0;
        fetchInProgress = false;
        // The duration of -1 marks that no fetch has completed yet, and the start timestamp of 0
        // means no fetch has started.
        latestFetchDuration = -1d;
        latestFetchStartTimestamp = 0L;
    }

    // getInstance() to be accessible publicly
    public static TOSRemoteConfig getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, the
        // inner check stops two threads that both saw null from each building one, and volatile
        // makes the published instance visible across threads.
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (TOSRemoteConfig.class) { // synchronized to ensure that we are using the same object
                if (sSoleInstance == null) sSoleInstance = new TOSRemoteConfig();
            }
        }

        return sSoleInstance;
    }

    // Data
    public FirebaseRemoteConfig mFirebaseRemoteConfig;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Counts fetches that got past the in-progress check and is reported as
     * cRequestNumSinceLaunch; it starts at 0 only when the singleton is constructed.
     */
    private int requests;
    private int responses;
    /**
     * Set when a fetch starts and cleared in its completion callback; together with
     * latestFetchStartTimestamp it throttles overlapping calls.
     */
    private boolean fetchInProgress;
    private Long latestFetchStartTimestamp;
    private Long latestFetchCompleteTimestamp;
    private double latestFetchDuration;

    // public functions..
    public void initRemoteConfig(){

        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSRemoteConfig - initRemoteConfig()");

        // Get Remote Config instance and set defaults..
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(15 * 60) // 15 minutes
                .build();
        // With a 15-minute minimum interval, a fetch within 15 minutes of the last successful one
        // is answered from locally cached values rather than the server.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // xmlDefaultsToMap parses this same resource, so the keys listed here are the ones
        // logConfigValues prints.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.tos_remote_config_defaults);

        // log config values
        logConfigValues();

        // async fetch and activate
        fetchAndActivateServerValues();
    }


    public void fetchAndActivateServerValues(){
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSRemoteConfig - fetchAndActivateServerValues()");

        try{
            // Is there a fetch in progress that was less than 10 seconds ago? (to prevent multiple calls close together)
            double secondsSinceLastFetchStart = ((double)Common.NOW_MICROS() - latestFetchStartTimestamp)/1000000d;
            // Elapsed time is the NOW_MICROS difference divided by 1,000,000; for example,
            // 3,500,000 gives 3.5 s. A call 4 s after an unfinished fetch started returns here,
            // while a call after 12 s proceeds and starts another fetch even though the flag is
            // still set.
            if (fetchInProgress && secondsSinceLastFetchStart < 10){
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSRemoteConfig - fetch already in progress and hasn't had 10s to finish. Returning.");
                return;
            }

            // The flag and timestamp are set before the fetch call, so a caller arriving while it
            // runs sees the fetch as in progress.
            fetchInProgress = true;
            latestFetchStartTimestamp = Common.NOW_MICROS();

            // count request
            requests++;

            // fetch from server.
            mFirebaseRemoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        // flag fetch complete and duration
                        fetchInProgress = false;
                        latestFetchCompleteTimestamp = Common.NOW_MICROS();
                        // Measured against latestFetchStartTimestamp as it stands when this
                        // callback runs, and divided by 1,000,000 to give seconds.
                        latestFetchDuration = (latestFetchCompleteTimestamp - latestFetchStartTimestamp)/1000000d;

                        // get analytics params
                        Map<String, Object> eventParams = new HashMap<>();
                        Map<String, Object> analyticParams = TOSAnalytics.getInstance().TOSAnalyticsEventParams();
                        eventParams.putAll(TOSUniques.getInstance().uniqueAdalytics2EventParams());
                        // Analytics params are added after the unique params, so on a shared key
                        // the analytics value wins; cSecondsToLoad and cRequestNumSinceLaunch are
                        // put last and override both.
                        eventParams.putAll(analyticParams);
                        eventParams.put("cSecondsToLoad", latestFetchDuration);
                        eventParams.put("cRequestNumSinceLaunch", requests);

                        // fetch successful.
                        if (task.isSuccessful()) {
                            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSRemoteConfig - Config fetched from server or local storage! Fetch Duration: " + latestFetchDuration + " sec" );

                            // activate fetch results on completion..
                            mFirebaseRemoteConfig.activate()
                                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                        @Override
                                        public void onComplete(Task<Boolean> task) {
                                            if (task.isSuccessful()) {
                                                // getResult is true only when activation changed the
                                                // active values; false means the fetched values were
                                                // already active, so no load event is logged.
                                                if (task.getResult()) {

                                                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSRemoteConfig - server config activated");

                                                    // first activation?
                                                    if (!prefs.getBoolean("RC_hasLoadedBefore", false)) {

                                                        // save that first fetch was found
                                                        editor.putBoolean("RC_hasLoadedBefore", true);
                                                        // The flag is stored in shared preferences, so
                                                        // cRemoteConfigLoadedFirst is sent on the first
                                                        // activation that finds it unset, and later
                                                        // activations send cRemoteConfigLoadedNotFirst.
                                                        editor.apply();

                                                        // log first fetch event
                                                        TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cRemoteConfigLoadedFirst",TOSUtilities.analyticsMapToBundle(eventParams));
                                                        TOSAnalytics.getInstance().sendAfEvent("cRemoteConfigLoadedFirst", eventParams);
                                                    } else {
                                                        // log event - load
                                                        TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cRemoteConfigLoadedNotFirst",TOSUtilities.analyticsMapToBundle(eventParams));
                                                        TOSAnalytics.getInstance().sendAfEvent("cRemoteConfigLoadedNotFirst", eventParams);
                                                    }
                                                } else if (Common.SHOW_DEBUG_LOGS()) {
                                                    Log.d("DEVELOPER", "TOSRemoteConfig - server config already been previously activated");
                                                }

                                            } else if (Common.SHOW_DEBUG_LOGS()) { // exception during activation
                                                Log.d("DEVELOPER", "TOSRemoteConfig - Failed to activate with exception: "  + task.getException().toString());
                                            }

                                            // send message that config fetch and activation is complete..
                                            Intent intent = new Intent("tos-custom-notification");
                                            intent.putExtra("message", "RemoteConfigFetchAndActivateComplete");
                                            // The broadcast goes out after the activate task
                                            // completes, whether activation changed values,
                                            // changed nothing or failed. A failed fetch never
                                            // reaches here, so listeners on
                                            // tos-custom-notification get no completion message in
                                            // that case.
                                            LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(intent);

                                        }
                                    });

                        } else {  // exception during server fetch

                            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSRemoteConfig - Failed to fetch server config, Fetch Duration: " + latestFetchDuration + " sec, with exception: "  + task.getException().toString() );

                            // log fetch failure event/exception
                            eventParams.put("cDetails", TOSUtilities.limitStrTo100(task.getException().toString()));
                            // The exception text, passed through limitStrTo100, is added as
                            // cDetails only for this failure event.
                            TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cRemoteConfigFailedToLoad", TOSUtilities.analyticsMapToBundle(eventParams));
                            TOSAnalytics.getInstance().sendAfEvent("cRemoteConfigFailedToLoad", eventParams);
                        }

                        // Runs after both success and failure. On success it runs before the
                        // asynchronous activate finishes, so the printed active values may not yet
                        // include this fetch.
                        logConfigValues();
                    }
                });

        }catch (Exception e){
            // Catches exceptions thrown while starting the fetch, such as a call made before
            // initRemoteConfig has assigned mFirebaseRemoteConfig; exceptions inside the callbacks
            // are not caught here. This log is not gated by SHOW_DEBUG_LOGS.
            Log.d("DEVELOPER", "TOSRemoteConfig - Exception in fetchAndActivateServerValues: "  + e.toString() );
            // report exception: extras
            Map<String, Object> eventParams = new HashMap<>();
            Map<String, Object> analyticParams = TOSAnalytics.getInstance().TOSAnalyticsEventParams();
            eventParams.putAll(TOSUniques.getInstance().uniqueAdalytics2EventParams());
            eventParams.putAll(analyticParams);
            eventParams.put("cDetails", TOSUtilities.limitStrTo100(e.toString()));

            // send event
            TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cRemoteConfigException", TOSUtilities.analyticsMapToBundle(eventParams));
            TOSAnalytics.getInstance().sendAfEvent("cRemoteConfigException", eventParams);
        }
    }

// helper functions
    public void logConfigValues(){
        // Returns before any XML parsing, so the parse only happens when debug logs are on.
        if (!Common.SHOW_DEBUG_LOGS()) return;

        Log.d("DEVELOPER", "TOSRemoteConfig - ****************************************" );
        Log.d("DEVELOPER", "TOSRemoteConfig -        ----- XML Defaults -----" );
        Map<String, String> xmlDefaultsMap = xmlDefaultsToMap();
        for (Map.Entry<String,String> entry : xmlDefaultsMap.entrySet())  {
            Log.d("DEVELOPER", "TOSRemoteConfig -        " + entry.getKey() + ": " + entry.getValue() );
        }
        Log.d("DEVELOPER", "TOSRemoteConfig -       ----- ACTIVE VALUES -----" );

        // Active values are looked up only for keys that have an XML default, so server keys
        // without a default are not printed; getString gives the active value, or the default when
        // none is active.
        for (String key : xmlDefaultsMap.keySet()) {
            Log.d("DEVELOPER", "TOSRemoteConfig -        " + key + ": " + mFirebaseRemoteConfig.getString(key) );
        }
        Log.d("DEVELOPER", "TOSRemoteConfig - ****************************************" );
    }

    /**
     * Needs TOSApplication.getActivityContext() to return a context. Returns an empty or partial
     * map when parsing fails, because those exceptions are only printed.
     */
    public Map<String, String> xmlDefaultsToMap(){
        Map<String,String> theMap = new HashMap<>();
        String name = null;
        boolean in_key = false;
        boolean in_value = false;
        String keyName = null;

        XmlResourceParser xpp = TOSApplication.getActivityContext().getResources().getXml(R.xml.tos_remote_config_defaults);
        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        name = xpp.getName();
                        // Flags change only on start tags and there is no END_TAG case, so they
                        // stay set until the next start tag; any other element clears both.
                        if (name.equals("key")){
                            in_key = true;
                            in_value = false;
                        } else if (name.equals("value")){
                            in_key = false;
                            in_value = true;
                        } else {
                            in_key = false;
                            in_value = false;
                        }
                    }
                    break;
                    case XmlPullParser.TEXT: {
                        if (in_key) {
                            keyName = xpp.getText();
                        } else if (in_value){
                            if (keyName != null){
                                // Pairs each value text with the most recent key text. For
                                // example, key a then value 1 stores a→1, a repeated key
                                // overwrites the earlier entry, and a value seen before any key is
                                // dropped.
                                theMap.put(keyName, xpp.getText());
                            }
                        }

                    }
                    break;
                }
                eventType = xpp.next();
            }
            System.out.println("End document");
        }catch (XmlPullParserException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            // Closing in finally releases the resource parser after normal completion and after a
            // caught parse error.
            xpp.close();
        }

        return theMap;
    }

// end-of-class
}
