// Stand-in for Amazon APS SDK: a bid slot and its size, for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

public class DTBAdSize {
    private final int width, height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    @Override
    public String toString() { return width + "x" + height + " slot " + slotUUID; }
}
