// Stand-in for AppLovin MAX: MaxAd, for this project's build and tests; not the real SDK.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdk;

public class MaxAd {
    private final String adUnitId;
    private final double revenue = AppLovinSdk.revenue; // switch value when the ad was made

    public MaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }
    public double getRevenue() { return revenue; }
    /**
     * Fixed values here, while MAX reports the precision, network and placement of the ad actually
     * served.
     */
    public String getRevenuePrecision() { return "exact"; }
    public String getNetworkName() { return "AppLovin"; }      // AppLovin's own network serves
    public String getNetworkPlacement() { return adUnitId; }

    @Override
    public String toString() {
        return "MaxAd{" + adUnitId + ", AppLovin, revenue=" + revenue + "}";
    }
}
