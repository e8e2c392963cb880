// Stand-in for Google Mobile Ads SDK: the start-up listener, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
