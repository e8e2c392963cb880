// Stand-in for Firebase: FirebaseApp, for this project's build and tests; not the real SDK.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp app;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    // Keeps the app Context; called from TOSApplication.onCreate.
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context c = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == null || app.context != c) app = new FirebaseApp(c);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (app == null) throw new IllegalStateException("FirebaseApp is not initialized");
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }
}
