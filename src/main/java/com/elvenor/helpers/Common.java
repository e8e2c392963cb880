/*
 * Holds fixed app switches and three values worked out on each call: the debug-log flag read from
 * the helpers' prefs, the current time in microseconds that every helper timestamp uses, and a
 * tablet check on the screen configuration.
 */
package com.elvenor.helpers;

/**
 * App-wide switches and the clock that the helpers share. The private constructor prevents
 * instantiation.
 */
public final class Common {
    private Common(){}

    public static final boolean SHOW_ADS = true;

    public static final boolean IS_DEVELOPER = false;

    // Worked out at call time from the dev-mode switch that TOSUtilities.showDevModeDialog writes.
    public static boolean SHOW_DEBUG_LOGS() {
        return TOSApplication.getSharedPrefs().getBoolean("isDevModeEnabled", false);
    }

    // Wall-clock time in microseconds.
    public static long NOW_MICROS() {
        // Millisecond resolution scaled up, so 1,500 ms gives 1,500,000 and the last three digits
        // are always zero.
        return System.currentTimeMillis() * 1000L;
    }

    // A tablet has a smallest screen width of at least 600 dp.
    public static boolean IS_TABLET() {
        return TOSApplication.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
