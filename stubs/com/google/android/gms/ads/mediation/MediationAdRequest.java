// Stand-in for Google Mobile Ads SDK: the request handed to custom events, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads.mediation;

public class MediationAdRequest {
}
