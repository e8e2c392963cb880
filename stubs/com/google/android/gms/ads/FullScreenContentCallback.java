// Stand-in for Google Mobile Ads SDK: the full-screen ad callback, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError error) {}
    public void onAdShowedFullScreenContent() {}
    public void onAdImpression() {}
    public void onAdClicked() {}
    public void onAdDismissedFullScreenContent() {}
}
