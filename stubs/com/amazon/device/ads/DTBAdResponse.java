// Stand-in for Amazon APS SDK: a bid answer for the requested sizes, for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

import java.util.Arrays;

public class DTBAdResponse {
    private final DTBAdSize[] sizes;

    public DTBAdResponse(DTBAdSize[] sizes) { this.sizes = sizes; }

    @Override
    public String toString() { return "DTBAdResponse{bid for " + Arrays.toString(sizes) + "}"; }
}
