// Stand-in for Amazon APS SDK: the AdMob extras helper, for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

import android.os.Bundle;
import android.util.Log;

public class DTBAdUtil {
    public static Bundle createAdMobBannerRequestBundle(String slotUUID, int width, int height) {
        Bundle b = new Bundle();
        b.putString("slot_uuid", slotUUID);
        b.putInt("width", width);
        b.putInt("height", height);
        Log.i("APS", "AdMob banner request bundle " + b);
        return b;
    }
}
