// Stand-in for Firebase Remote Config: FirebaseRemoteConfig, for this project's build and tests; not the real SDK.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    // The stand-in server: the values a fetch takes (test switch; default empty).
    public static Map<String, String> serverValues = new HashMap<>();
    // When true, fetch() fails with an Exception (test switch; default false).
    public static boolean failFetch;

    private static FirebaseRemoteConfig instance;
    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    // One instance per FirebaseApp.
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseRemoteConfig(app);
        return instance;
    }

    /**
     * Only logs the interval, and fetch here ignores it, unlike the real client, which throttles
     * fetches.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.i(TAG, "settings minimumFetchIntervalInSeconds=" + settings.minimumFetchIntervalInSeconds);
        return Task.onMainLooper(() -> null);
    }

    // Reads <defaultsMap><entry><key/><value/></entry></defaultsMap> now; the Task completes later.
    public Task<Void> setDefaultsAsync(int xmlResId) {
        Exception error = null;
        try (XmlResourceParser p = app.getApplicationContext().getResources().getXml(xmlResId)) {
            Map<String, String> map = new HashMap<>();
            String tag = null, key = null, value = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = p.getName();
                    if (tag.equals("entry")) key = value = null;
                } else if (e == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = p.getText();
                    else if ("value".equals(tag)) value = p.getText();
                } else if (e == XmlPullParser.END_TAG) {
                    if (p.getName().equals("entry") && key != null) map.put(key, value == null ? "" : value);
                    tag = null;
                }
            }
            defaults.clear();
            defaults.putAll(map);
            Log.i(TAG, "defaults " + map);
        } catch (Exception e) {
            error = e;
            Log.i(TAG, "defaults failed: " + e);
        }
        Exception err = error;
        return Task.onMainLooper(() -> {
            if (err != null) throw err;
            return null;
        });
    }

    public Task<Void> fetch() {
        return Task.onMainLooper(() -> {
            // Fails with a plain Exception here, not the FirebaseRemoteConfigException of the real
            // SDK.
            if (failFetch) throw new Exception("fetch failed (stand-in server switched off)");
            fetched = new HashMap<>(serverValues);
            Log.i(TAG, "fetched " + fetched);
            return null;
        });
    }

    // Result true when the fetched values differ from the active ones.
    public Task<Boolean> activate() {
        return Task.onMainLooper(() -> {
            boolean changed = fetched != null && !fetched.equals(active);
            if (fetched != null) active = fetched;
            fetched = null;
            Log.i(TAG, "activate changed=" + changed);
            return changed;
        });
    }

    public String getString(String key) {
        String v = active.get(key);
        if (v == null) v = defaults.get(key);
        return v == null ? "" : v;
    }
}
