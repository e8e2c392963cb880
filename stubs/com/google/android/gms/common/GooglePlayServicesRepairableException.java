// Stand-in for Google Play services: GooglePlayServicesRepairableException, for this project's
// build and tests; not the real SDK.
package com.google.android.gms.common;

/**
 * Has no connection status code or recovery intent, unlike the real exception.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
