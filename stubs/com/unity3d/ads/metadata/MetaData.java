// Stand-in for the Unity Ads SDK: MetaData, for this project's build and tests; not the real SDK.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Only logs, unlike the real commit, which passes the values to Unity Ads.
     */
    public void commit() {
        Log.i("UnityAds", "MetaData commit " + values);
    }
}
