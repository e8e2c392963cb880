// Stand-in for Google UMP: ConsentInformation, for this project's build and tests; not the real SDK.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

public class ConsentInformation {
    public interface ConsentStatus {
        int UNKNOWN = 0, NOT_REQUIRED = 1, REQUIRED = 2, OBTAINED = 3;
    }
    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }
    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError formError); }

    Context context;
    private ConsentRequestParameters params; // of the last answered update; null before any

    ConsentInformation() {}

    /**
     * Always succeeds with no network request and never calls failure, unlike the real call.
     */
    public void requestConsentInfoUpdate(Activity activity, final ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        Log.i("UMP", "requestConsentInfoUpdate " + params);
        new Handler(Looper.getMainLooper()).post(() -> {
            this.params = params;
            Log.i("UMP", "onConsentInfoUpdateSuccess status=" + getConsentStatus());
            success.onConsentInfoUpdateSuccess();
        });
    }

    // NOT_REQUIRED for debug geography 2 (not EEA), OBTAINED once an answer is stored, else REQUIRED.
    public int getConsentStatus() {
        if (params == null) return ConsentStatus.UNKNOWN;
        if (params.debugSettings != null && params.debugSettings.geography == 2) return ConsentStatus.NOT_REQUIRED;
        if (PreferenceManager.getDefaultSharedPreferences(context).contains("IABTCF_PurposeConsents")) {
            return ConsentStatus.OBTAINED;
        }
        return ConsentStatus.REQUIRED;
    }

    /**
     * False here once consent is OBTAINED, while the real method reports whether a form exists
     * whatever the status.
     */
    public boolean isConsentFormAvailable() { return getConsentStatus() == ConsentStatus.REQUIRED; }
}
