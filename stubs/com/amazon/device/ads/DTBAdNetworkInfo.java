// Stand-in for Amazon APS SDK: the mediating network info, for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) { this.network = network; }

    @Override
    public String toString() { return "DTBAdNetworkInfo{" + network + "}"; }
}
