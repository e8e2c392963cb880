// Stand-in for Google Mobile Ads SDK: a load error, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /**
     * Lacks the real getResponseInfo.
     */
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
