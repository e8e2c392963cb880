// Stand-in for Amazon APS SDK: the AdMob banner custom event (a class key for extras), for this project's build and tests; not the real SDK.
package com.amazon.admob_adapter;

public class APSAdMobCustomBannerSingleEvent {
}
