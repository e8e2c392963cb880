// Stand-in for Google Mobile Ads SDK: the banner view, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Collections;

/**
 * Extends View here; the real AdView is a ViewGroup.
 */
public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setAdListener(AdListener listener) { this.listener = listener; }
    public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }
    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void destroy() {
        destroyed = true;
        Log.i("AdMob", "banner destroyed " + adUnitId);
    }

    // Answers on the main Looper: loaded, impression and a paid event, or no fill.
    public void loadAd(AdRequest request) {
        Log.i("AdMob", "banner loadAd " + adUnitId + " " + adSize + ", " + request);
        final boolean fail = MobileAds.noFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) return;
            if (fail) {
                LoadAdError e = new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
                Log.i("AdMob", "banner onAdFailedToLoad " + adUnitId + " " + e);
                listener.onAdFailedToLoad(e);
                return;
            }
            String adapter = AdMobAdapter.class.getName();
            responseInfo = new ResponseInfo(adapter,
                    Collections.singletonList(new AdapterResponseInfo(adapter, null, new Bundle())));
            Log.i("AdMob", "banner onAdLoaded " + adUnitId);
            listener.onAdLoaded();
            Log.i("AdMob", "banner onAdImpression " + adUnitId);
            // Impression and paid event follow the load at once, even if the view is never shown;
            // the real SDK waits for the banner to be displayed.
            listener.onAdImpression();
            AdValue value = new AdValue(3, "USD", MobileAds.revenueMicros);
            Log.i("AdMob", "banner onPaidEvent " + adUnitId + " " + value);
            if (paidListener != null) paidListener.onPaidEvent(value);
        });
    }
}
