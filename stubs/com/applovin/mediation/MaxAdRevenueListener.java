// Stand-in for AppLovin MAX: MaxAdRevenueListener, for this project's build and tests; not the real SDK.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
