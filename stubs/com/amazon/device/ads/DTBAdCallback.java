// Stand-in for Amazon APS SDK: the bid callback, for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError error);
    void onSuccess(DTBAdResponse response);
}
