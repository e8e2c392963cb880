// Stand-in for the Meta Audience Network SDK: AdSDKNotificationListener, for this project's build and tests; not the real SDK.
package com.facebook.ads;

import android.os.Bundle;

public interface AdSDKNotificationListener {
    void onAdEvent(String event, Bundle data);
}
