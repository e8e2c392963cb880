// Stand-in for Google Mobile Ads SDK: an ad request with its extras, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    /**
     * Network extras are kept but only shown by toString, with no getter, unlike the real
     * getNetworkExtrasBundle.
     */
    private final Map<Class<?>, Bundle> networkExtras, customEventExtras;

    private AdRequest(Builder b) {
        networkExtras = b.networkExtras;
        customEventExtras = b.customEventExtras;
    }

    // Extras the custom event of this class gets (null if none).
    public Bundle getCustomEventExtrasBundle(Class<?> cls) { return customEventExtras.get(cls); }

    @Override
    public String toString() { return "network extras " + networkExtras + ", custom event extras " + customEventExtras; }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>(), customEventExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            add(networkExtras, adapter, extras);
            return this;
        }

        public Builder addCustomEventExtrasBundle(Class<?> customEvent, Bundle extras) {
            add(customEventExtras, customEvent, extras);
            return this;
        }

        // Bundles added for the same class are merged.
        private static void add(Map<Class<?>, Bundle> map, Class<?> cls, Bundle extras) {
            Bundle b = map.get(cls);
            if (b == null) map.put(cls, b = new Bundle());
            b.putAll(extras);
        }

        public AdRequest build() { return new AdRequest(this); }
    }
}
