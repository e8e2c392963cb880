// Stand-in for Google UMP: UserMessagingPlatform, for this project's build and tests; not the real SDK.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener { void onConsentFormLoadSuccess(ConsentForm form); }
    public interface OnConsentFormLoadFailureListener { void onConsentFormLoadFailure(FormError formError); }

    private static ConsentInformation info;

    public static ConsentInformation getConsentInformation(Context context) {
        if (info == null) info = new ConsentInformation();
        info.context = context.getApplicationContext();
        return info;
    }

    /**
     * Always succeeds and never calls failure, even when no form is required, where the real load
     * fails.
     */
    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener success,
                                       OnConsentFormLoadFailureListener failure) {
        Log.i("UMP", "loadConsentForm");
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("UMP", "onConsentFormLoadSuccess");
            success.onConsentFormLoadSuccess(new ConsentForm());
        });
    }
}
