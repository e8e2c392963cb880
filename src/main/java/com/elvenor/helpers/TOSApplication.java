/*
 * Keeps static handles to the application and to the most recently created or started Activity,
 * and gives the helpers their context and prefs file. On create it starts Firebase and then the
 * lifecycle helper.
 */
package com.elvenor.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

/**
 * The app's Application, named in the manifest. It keeps the app context and the current Activity
 * for the helpers and starts them through TOSLifecycle.
 */
public class TOSApplication extends Application {

    private static TOSApplication sInstance;

    // The Activity most recently created or started
    private static Activity sActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because everything called below reads the app context and prefs through these
        // static getters.
        sInstance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) { sActivity = activity; }
            public void onActivityStarted(Activity activity) { sActivity = activity; }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
            public void onActivityDestroyed(Activity activity) { }
        });

        // Firebase is set up before TOSLifecycle.mainApplicationOnCreate, so anything that call
        // starts finds FirebaseApp ready.
        FirebaseApp.initializeApp(this);

        TOSLifecycle.getInstance().mainApplicationOnCreate();
    }

    public static Context getAppContext() {
        // Until onCreate sets sInstance this throws a NullPointerException, so it cannot be called
        // any earlier.
        return sInstance.getApplicationContext();
    }

    // The helpers' own prefs file, apart from the default SharedPreferences that hold the IABTCF keys
    public static SharedPreferences getSharedPrefs() {
        return sInstance.getSharedPreferences("TOSSharedPrefs", Context.MODE_PRIVATE);
    }

    public static Activity getActivityContext() {
        return sActivity;
    }
}
