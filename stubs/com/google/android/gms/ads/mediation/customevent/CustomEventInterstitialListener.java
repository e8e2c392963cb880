// Stand-in for Google Mobile Ads SDK: the custom event interstitial listener, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.AdError;

public interface CustomEventInterstitialListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdError error);
    void onAdOpened();
    void onAdClosed();
    void onAdClicked();
    void onAdLeftApplication();
}
