// Stand-in for Google UMP: ConsentForm, a plain two-button dialog that stores the answer as IAB TCF
// keys, for this project's build and tests; not the real SDK.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class ConsentForm {
    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError formError); }

    private static final int PURPOSES = 11; // TCF v2 purposes, one char each

    ConsentForm() {}

    public void show(final Activity activity, final OnConsentFormDismissedListener listener) {
        Log.i("UMP", "consent form shown");
        new AlertDialog.Builder(activity).setTitle("UMP consent")
                .setMessage("Allow personalised ads and analytics?").setCancelable(false)
                .setPositiveButton("Consent", (d, w) -> answer(activity, '1', listener))
                .setNegativeButton("Do not consent", (d, w) -> answer(activity, '0', listener))
                .show();
    }

    /**
     * Writes only these three TCF keys, with every purpose the same, and always passes a null
     * FormError; a real consent form also stores the full TC string and choices per purpose.
     */
    private static void answer(Context context, char value, OnConsentFormDismissedListener listener) {
        String purposes = String.valueOf(value).repeat(PURPOSES);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_PurposeLegitimateInterests", purposes)
                .commit();
        Log.i("UMP", "consent answer stored: IABTCF_PurposeConsents=" + purposes
                + " IABTCF_PurposeLegitimateInterests=" + purposes);
        Log.i("UMP", "onConsentFormDismissed");
        listener.onConsentFormDismissed(null);
    }
}
