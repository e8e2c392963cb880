// Stand-in for SafeDK: its logger, for this project's build and tests; not the real SDK.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) { Log.d("SafeDK", message); }
}
