// Stand-in for AppLovin SDK: AppLovinSdk (init, settings, mediation debugger),
// for this project's build and tests; not the real SDK.
package com.applovin.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public static boolean noFill;  // test switch: MAX loads answer no fill (default false: loads fill)
    public static double revenue;  // test switch: revenue (USD) of each impression (default 0)

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private Context context; // latest context passed to getInstance
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        instance.context = context;
        return instance;
    }

    public AppLovinSdkSettings getSettings() { return settings; }

    public void setMediationProvider(String provider) { Log.i("AppLovin", "setMediationProvider " + provider); }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        getInstance(context);
        Log.i("AppLovin", "initializeSdk");
        // Reports success on the next main-thread turn in this stub; the real SDK first starts its
        // ad networks.
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("AppLovin", "onSdkInitialized");
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public void showMediationDebugger() {
        Log.i("AppLovin", "showMediationDebugger");
        // Only a plain dialog here; the real debugger lists the mediated networks and their state.
        new AlertDialog.Builder(context).setTitle("AppLovin Mediation Debugger")
                .setMessage("Stand-in: no mediated networks.").setPositiveButton("Close", null).show();
    }
}
