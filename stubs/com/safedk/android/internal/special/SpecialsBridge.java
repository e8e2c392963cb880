// Stand-in for SafeDK: the bridge that shows an interstitial, for this project's build and tests; not the real SDK.
package com.safedk.android.internal.special;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class SpecialsBridge {
    public static void interstitialAdShow(InterstitialAd ad, Activity activity) {
        Log.i("SafeDK", "interstitialAdShow " + ad.getAdUnitId());
        ad.show(activity);
    }
}
