// Stand-in for Google Mobile Ads SDK: the start-up status, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public class InitializationStatus {
    private final Map<String, AdapterStatus> map;

    public InitializationStatus(Map<String, AdapterStatus> map) { this.map = map; }

    public Map<String, AdapterStatus> getAdapterStatusMap() { return map; }
}
