// Stand-in for AppLovin MAX: MaxAd, for this project's build and tests; not the real SDK.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdk;

public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue = AppLovinSdk.revenue; // switch value when the ad was made

    public MaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() { return adUnitId; }
    public MaxAdFormat getFormat() { return format; }
    public double getRevenue() { return revenue; }
    public String getRevenuePrecision() { return "exact"; }
    public String getNetworkName() { return "AppLovin"; }      // AppLovin's own network serves
    public String getNetworkPlacement() { return adUnitId; }
    public String getPlacement() { return null; }              // no placement passed to show

    @Override
    public String toString() {
        return "MaxAd{" + adUnitId + ", " + format + ", AppLovin, revenue=" + revenue + "}";
    }
}
