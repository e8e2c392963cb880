// Stand-in for Google Mobile Ads SDK: the custom event interstitial contract, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial {
    void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
                               MediationAdRequest request, Bundle customEventExtras);
    void showInterstitial();
    void onDestroy();
    void onPause();
    void onResume();
}
