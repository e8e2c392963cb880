// Stand-in for the AppsFlyer SDK: AppsFlyerLib, for this project's build and tests; not the real SDK.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private String devKey;
    private AppsFlyerConversionListener listener;
    // Kept setting, readable by a run.
    public String[] sharingFilter = new String[0];

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("appsflyer_stand_in", Context.MODE_PRIVATE);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        Log.i(TAG, "init devKey=" + devKey);
        return this;
    }

    // Conversion data (Organic) arrives 1 s later on the main Looper, like a network answer.
    public void start(Context context) {
        SharedPreferences p = prefs(context);
        boolean first = !p.getBoolean("started", false);
        p.edit().putBoolean("started", true).apply();
        Log.i(TAG, "start devKey=" + devKey + " first=" + first);
        AppsFlyerConversionListener l = listener;
        if (l == null) return;
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("is_first_launch", first);
        new Handler(Looper.getMainLooper()).postDelayed(() -> l.onConversionDataSuccess(data), 1000);
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences p = prefs(context);
        String uid = p.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            p.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        logEvent(context, name, values, null);
    }

    public void logEvent(Context context, String name, Map<String, Object> values, AppsFlyerRequestListener listener) {
        Log.i(TAG, "logEvent " + name + " " + values);
        // Always reports success without sending anything; the real SDK sends the event and may
        // call onError.
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    public void anonymizeUser(boolean anonymize) {
        // Only logs here; the real SDK anonymizes the user's data.
        Log.i(TAG, "anonymizeUser " + anonymize);
    }

    public void setSharingFilterForPartners(String... partners) {
        sharingFilter = partners;
        Log.i(TAG, "setSharingFilterForPartners " + Arrays.toString(partners));
    }

    public void setDebugLog(boolean enabled) {
        Log.i(TAG, "setDebugLog " + enabled);
    }
}
