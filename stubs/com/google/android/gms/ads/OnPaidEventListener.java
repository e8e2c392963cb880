// Stand-in for Google Mobile Ads SDK: the paid event listener, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
