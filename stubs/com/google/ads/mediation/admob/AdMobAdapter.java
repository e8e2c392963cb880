// Stand-in for Google Mobile Ads SDK: the AdMob network adapter (a class key for extras), for this project's build and tests; not the real SDK.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
