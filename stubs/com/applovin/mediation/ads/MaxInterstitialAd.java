// Stand-in for AppLovin MAX: MaxInterstitialAd (loads, shows a plain dialog), for this project's
// build and tests; not the real SDK.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxInterstitialAd {
    private final String adUnitId;
    private final Activity activity;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public String getAdUnitId() { return adUnitId; }
    public void setListener(MaxAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }
    public boolean isReady() { return ready; }

    public void loadAd() {
        Log.i("AppLovin", "interstitial loadAd " + adUnitId);
        // Answers once on the main Looper from AppLovinSdk.noFill instead of loading an ad over
        // the network.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AppLovinSdk.noFill) {
                Log.i("AppLovin", "onAdLoadFailed " + adUnitId + " no fill");
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
                return;
            }
            ready = true;
            MaxAd ad = new MaxAd(adUnitId);
            Log.i("AppLovin", "onAdLoaded " + ad);
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    /**
     * Shows a plain AlertDialog instead of the MAX full-screen ad, and onAdHidden comes only when
     * its Close button is pressed. A showAd call while the ad is not ready just logs and gives the
     * listener no callback.
     */
    public void showAd() {
        if (!ready) { Log.i("AppLovin", "showAd: not ready " + adUnitId); return; }
        ready = false;
        final MaxAd ad = new MaxAd(adUnitId);
        new AlertDialog.Builder(activity).setTitle("AppLovin MAX interstitial").setMessage(adUnitId)
                .setCancelable(false)
                .setPositiveButton("Close", (dialog, which) -> {
                    Log.i("AppLovin", "onAdHidden " + ad);
                    if (listener != null) listener.onAdHidden(ad);
                }).show();
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("AppLovin", "onAdDisplayed " + ad);
            if (listener != null) listener.onAdDisplayed(ad);
            Log.i("AppLovin", "onAdRevenuePaid " + ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }
}
