// Stand-in for AppLovin MAX: MaxAdViewAdListener, for this project's build and tests; not the real SDK.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);
    void onAdCollapsed(MaxAd ad);
}
