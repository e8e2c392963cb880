// Stand-in for Google Mobile Ads SDK: banner sizes, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    /**
     * Lacks the real getWidth and getHeight.
     */
    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() { return width + "x" + height; }
}
