// Stand-in for Google Mobile Ads SDK: one adapter's part of a response, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdapterResponseInfo {
    private final String adapterClassName;
    private final AdError adError;
    private final Bundle credentials;

    public AdapterResponseInfo(String adapterClassName, AdError adError, Bundle credentials) {
        this.adapterClassName = adapterClassName;
        this.adError = adError;
        this.credentials = credentials;
    }

    public String getAdapterClassName() { return adapterClassName; }
    public AdError getAdError() { return adError; }
    public Bundle getCredentials() { return credentials; }

    @Override
    public String toString() { return "{" + adapterClassName + ", error=" + adError + ", credentials=" + credentials + "}"; }
}
