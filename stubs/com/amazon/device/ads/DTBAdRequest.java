// Stand-in for Amazon APS SDK: a bid request, for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

public class DTBAdRequest {
    // Test switch: bid requests answer no bid.
    public static boolean noBid = false;
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) { this.sizes = sizes; }

    // Answers on the main Looper.
    public void loadAd(DTBAdCallback callback) {
        Log.i("APS", "bid request " + Arrays.toString(sizes));
        final boolean fail = noBid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) {
                AdError e = new AdError("No bid for " + Arrays.toString(sizes));
                Log.i("APS", "onFailure " + e);
                callback.onFailure(e);
            } else {
                DTBAdResponse r = new DTBAdResponse(sizes);
                Log.i("APS", "onSuccess " + r);
                callback.onSuccess(r);
            }
        });
    }
}
