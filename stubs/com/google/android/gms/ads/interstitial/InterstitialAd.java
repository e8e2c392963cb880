// Stand-in for Google Mobile Ads SDK: the interstitial ad (plain dialog, or a custom event from MobileAds.customEvents),
// for this project's build and tests; not the real SDK.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.Collections;

public class InterstitialAd {
    private static final String DOMAIN = "com.google.android.gms.ads";
    private final String adUnitId;
    private ResponseInfo responseInfo;
    private CustomEventInterstitial customEvent;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    /**
     * Concrete here; the real InterstitialAd is abstract and made only through load.
     */
    private InterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public void setFullScreenContentCallback(FullScreenContentCallback c) { callback = c; }
    public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private void log(String s) { Log.i("AdMob", "interstitial " + adUnitId + " " + s); }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback cb) {
        final InterstitialAd ad = new InterstitialAd(adUnitId);
        ad.log("load, " + request);
        // Custom events come from the local MobileAds.customEvents table keyed by ad unit id, not
        // from a server-side mediation setup as in the real SDK.
        final String[] custom = MobileAds.customEvents.get(adUnitId);
        final boolean fail = MobileAds.noFill;
        post(() -> {
            if (custom != null) ad.loadCustom(context, custom[0], custom[1], request, cb);
            else if (fail) ad.failed(cb, new LoadAdError(3, "No fill.", DOMAIN));
            else {
                String name = AdMobAdapter.class.getName();
                ad.loaded(cb, name, name, new Bundle());
            }
        });
    }

    private void loaded(InterstitialAdLoadCallback cb, String adapter, String responder, Bundle credentials) {
        responseInfo = new ResponseInfo(adapter,
                Collections.singletonList(new AdapterResponseInfo(responder, null, credentials)));
        log("onAdLoaded (" + adapter + ")");
        cb.onAdLoaded(this);
    }

    private void failed(InterstitialAdLoadCallback cb, LoadAdError e) {
        log("onAdFailedToLoad " + e);
        cb.onAdFailedToLoad(e);
    }

    // Creates the custom event by class name and turns its listener calls into callbacks.
    private void loadCustom(Context context, String className, String param, AdRequest request,
                            InterstitialAdLoadCallback cb) {
        Bundle extras;
        try {
            Class<?> cls = Class.forName(className);
            customEvent = (CustomEventInterstitial) cls.getDeclaredConstructor().newInstance();
            extras = request.getCustomEventExtrasBundle(cls);
        } catch (ReflectiveOperationException | ClassCastException e) {
            failed(cb, new LoadAdError(0, "Custom event " + className + ": " + e, DOMAIN));
            return;
        }
        final Bundle credentials = new Bundle();
        credentials.putString("class_name", className);
        credentials.putString("parameter", param);
        customEvent.requestInterstitialAd(context, new CustomEventInterstitialListener() {
            public void onAdLoaded() {
                loaded(cb, className, "com.google.ads.mediation.customevent.CustomEventAdapter", credentials);
            }
            public void onAdFailedToLoad(AdError e) {
                failed(cb, new LoadAdError(e.getCode(), e.getMessage(), e.getDomain()));
            }
            public void onAdOpened() { opened(); }
            public void onAdClosed() { dismissed(); }
            public void onAdClicked() {
                log("onAdClicked");
                if (callback != null) callback.onAdClicked();
            }
            public void onAdLeftApplication() { log("onAdLeftApplication"); }
        }, param, new MediationAdRequest(), extras);
    }

    public void show(Activity activity) {
        log("show");
        if (shown) {
            post(() -> {
                AdError e = new AdError(1, "The ad has already been shown.", DOMAIN);
                log("onAdFailedToShowFullScreenContent " + e);
                if (callback != null) callback.onAdFailedToShowFullScreenContent(e);
            });
            return;
        }
        shown = true;
        if (customEvent != null) {
            customEvent.showInterstitial();
            return;
        }
        // Shows a plain dialog instead of ad content; its Close button is the only way to the
        // dismissed callback.
        new AlertDialog.Builder(activity).setTitle("AdMob").setMessage("Interstitial " + adUnitId)
                .setCancelable(false).setPositiveButton("Close", (d, w) -> dismissed()).show();
        post(this::opened);
    }

    private void opened() {
        log("onAdShowedFullScreenContent");
        if (callback != null) callback.onAdShowedFullScreenContent();
        log("onAdImpression");
        if (callback != null) callback.onAdImpression();
        // Every impression reports the fixed MobileAds.revenueMicros in USD rather than a value
        // priced by the serving network.
        AdValue value = new AdValue(3, "USD", MobileAds.revenueMicros);
        log("onPaidEvent " + value);
        if (paidListener != null) paidListener.onPaidEvent(value);
    }

    private void dismissed() {
        log("onAdDismissedFullScreenContent");
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
