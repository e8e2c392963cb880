/*
 * Holds fixed SDK values: the version string, data-request preparation days and minimum minutes
 * between sessions.
 */
package com.elvenor.helpers;

public final class TOSSDKConstants {
    private TOSSDKConstants(){}
    public static final String TOS_SDK_VERSION = "2.1.1";
    public static final int DATA_REQUEST_PREP_TIME_DAYS = 7;
    public static final int MIN_MINUTES_BETWEEN_SESSIONS = 30;
}
