// Stand-in for the Meta Audience Network SDK: AdSDKNotificationManager, for this project's build and tests; not the real SDK.
package com.facebook.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AdSDKNotificationManager {
    // The listeners added; a host or test reports an event with listener.onAdEvent("impression", bundle).
    public static final List<AdSDKNotificationListener> listeners = new ArrayList<>();

    public static void addSDKNotificationListener(AdSDKNotificationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        Log.i("Meta", "addSDKNotificationListener " + listener.getClass().getName());
    }
}
