// Stand-in for Google Mobile Ads SDK: a load's response info, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads;

import java.util.List;

public class ResponseInfo {
    private final String adapterClassName;
    private final List<AdapterResponseInfo> responses;

    public ResponseInfo(String adapterClassName, List<AdapterResponseInfo> responses) {
        this.adapterClassName = adapterClassName;
        this.responses = responses;
    }

    /**
     * Lacks the real getResponseId.
     */
    public String getMediationAdapterClassName() { return adapterClassName; }
    public List<AdapterResponseInfo> getAdapterResponses() { return responses; }
}
