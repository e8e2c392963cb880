// Stand-in for AppLovin MAX: MaxAdFormat, for this project's build and tests; not the real SDK.
package com.applovin.mediation;

import android.util.Size;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);

    private final String label;
    private final Size size;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.size = new Size(width, height);
    }

    public Size getSize() { return size; }

    @Override
    public String toString() { return label; }
}
