// Stand-in for AppLovin MAX: MaxAdView, a plain banner View, for this project's build and tests;
// not the real SDK.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }

    /**
     * Only logs the pair, while MAX passes extras on with the banner's ad requests.
     */
    public void setExtraParameter(String key, String value) {
        Log.i("AppLovin", "banner " + adUnitId + " extra " + key + "=" + value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        Log.i("AppLovin", "banner " + adUnitId + " local extra " + key + "=" + value);
    }

    public void stopAutoRefresh() { Log.i("AppLovin", "banner " + adUnitId + " stopAutoRefresh"); }

    /**
     * Gives one posted answer per call from the AppLovinSdk switches. MAX instead loads over the
     * network and refreshes the banner by itself unless stopAutoRefresh is called.
     */
    public void loadAd() {
        Log.i("AppLovin", "banner loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return; // destroyed
            if (AppLovinSdk.noFill) {
                Log.i("AppLovin", "onAdLoadFailed " + adUnitId + " no fill");
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
                return;
            }
            MaxAd ad = new MaxAd(adUnitId);
            Log.i("AppLovin", "onAdLoaded " + ad);
            listener.onAdLoaded(ad);
            Log.i("AppLovin", "onAdRevenuePaid " + ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    // A destroyed banner reports nothing more.
    public void destroy() {
        listener = null;
        revenueListener = null;
        Log.i("AppLovin", "banner destroy " + adUnitId);
    }
}
