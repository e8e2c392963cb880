// Stand-in for Google Play services: GooglePlayServicesNotAvailableException, for this project's
// build and tests; not the real SDK.
package com.google.android.gms.common;

/**
 * Lacks the real errorCode.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
