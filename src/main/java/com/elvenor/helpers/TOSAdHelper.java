/*
 * Manages the app's banner and interstitial ads through one of two mediation SDKs, AppLovin MAX or
 * AdMob, chosen by the string in mediator, and adds Amazon APS bids to banner requests. One shared
 * instance keeps loaded ads in maps keyed by unit id, retries failed interstitial loads, refreshes
 * banners on its own Handler timer, and shows a dedicated on-resume interstitial when the app
 * returns from the background. Lifecycle hooks drive it in this order:
 * finishMediatorInitAndStartup prepares the maps and prefetches, handleMainActivityOnStart shows
 * or fetches the on-resume ad and restarts banners, handleLifecycleOnStop stops the timer, and
 * handleMainActivityOnDestroy destroys banner views. Load, impression, click and revenue events go
 * to TOSAdalytics and TOSAnalytics, and state changes are broadcast locally as
 * "tos-custom-notification" intents.
 */
package com.elvenor.helpers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.admob_adapter.APSAdMobCustomBannerSingleEvent;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.facebook.ads.AdSDKNotificationListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.safedk.android.internal.special.SpecialsBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The class is the AppLovin listener for every MAX banner and interstitial and the
 * AdSDKNotificationListener from com.facebook.ads, so each AppLovin callback receives events from
 * all units and tells banners from interstitials by comparing the unit id with
 * TOSUniques.APPLOVIN_BANNER_ID.
 */
public class TOSAdHelper implements AdSDKNotificationListener, MaxAdViewAdListener, MaxAdListener, MaxAdRevenueListener {
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile TOSAdHelper sSoleInstance;
    private SharedPreferences prefs;// Shared Preferences
    private SharedPreferences.Editor editor;
    /**
     * Set true by either SDK's banner onAdLoaded and cleared when the app comes back to the
     * foreground; restartBanners(false) fetches only while it is false.
     */
    public boolean anyBannerLoadedInSession;
    /**
     * "APPLOVIN" or "ADMOB" selects the SDK path; it starts as "NOT_SET", nothing in this class
     * assigns it after the constructor, and while it holds any other value the fetch, show and
     * refresh branches do nothing.
     */
    public String mediator;// Mediators
    /**
     * True from an interstitial's shown callback until its dismissed or hidden callback, for
     * either SDK; allowOnResumeAd refuses to show while it is true.
     */
    public boolean interstitialPresenting;// Interstitial status
    /**
     * Time of the last on-resume interstitial impression from Common.NOW_MICROS, which the code
     * treats as microseconds; null until the first one, which makes allowOnResumeAd skip its
     * 10-minute spacing check.
     */
    private Long lastOnResumeImpTimestamp;
    /**
     * Time of the previous banner tap, updated on every tap, so a burst of taps each within 5
     * seconds of the one before logs only a single click.
     */
    private Long lastBannerTappedAt;
    /**
     * Null until prefetchAllInterstitials runs, and refreshStaleAMInterstitialsSkipCheck returns
     * early while it is null; afterwards it limits stale checks to one per 30 seconds.
     */
    private Long lastFullRefreshCheck;
    /**
     * Cached ad objects keyed by ad unit id, one map per SDK and format; fetch methods create them
     * when missing, finishMediatorInitAndStartup replaces the chosen mediator's pair, and
     * handleMainActivityOnDestroy sets both banner maps to null.
     */
    private Map<String, MaxAdView> alMaxAdViews;
    private Map<String, AdView> amAdViews;
    private Map<String, MaxInterstitialAd> alMaxInterstitialAds;
    private Map<String, InterstitialAd> amInterstitialAds;
    /**
     * Consecutive load failures per interstitial unit id, shared by both SDKs; a successful load
     * sets the count back to 0, and retries stop once it passes 2.
     */
    private Map<String, Integer> fullLoadFailCount;
    /**
     * Per interstitial unit id, when its current ad was requested (AppLovin) or loaded (AdMob);
     * entries are removed on a failed load or when an AdMob ad is shown, and the stale check reads
     * them to find AdMob ads older than an hour.
     */
    private Map<String, Long> fullLoadTimes;
    // Auto-refreshing banner stuff
    private Handler bannerTimerHandler;
    /**
     * A single runnable instance reposts itself, so clearing its handler in stopAndKillBannerTimer
     * is enough to end the refresh cycle.
     */
    private Runnable bannerTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting before fetching keeps a refresh coming every BANNER_REFRESH_TIME seconds
            // until the handler is cleared; for example a value of 30 posts the next run 30000 ms
            // later, and any fraction of a millisecond is dropped by the long cast.
            bannerTimerHandler.postDelayed(bannerTimerRunnable, (long) (TOSUniques.BANNER_REFRESH_TIME * 1000));

            // fetchBanner repeats the mediator check and routes the id to the matching SDK; with
            // any other mediator no banner is fetched, yet the timer keeps reposting.
            if (mediator.equals("APPLOVIN")) { fetchBanner(TOSUniques.APPLOVIN_BANNER_ID); }
            else if (mediator.equals("ADMOB")) { fetchBanner(TOSUniques.ADMOB_BANNER_ID); }
        }
    };


    // SINGLETON
    public static TOSAdHelper getInstance() {
        // Double-checked locking: the first check avoids taking the lock once the instance exists,
        // and the second check inside the lock stops two threads from both constructing one.
        if (sSoleInstance == null) {
            synchronized (TOSAdHelper.class) {
                if (sSoleInstance == null) { sSoleInstance = new TOSAdHelper(); }
            }
        }
        return sSoleInstance;
    }
    private TOSAdHelper() {// Enforce Singleton
        // Throws when an instance already exists, so a second construction by any route other than
        // getInstance fails instead of creating a rival copy of the shared state.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }// Prepare shared preferences and editor
        // prefs.edit() is called immediately, so TOSApplication must already be able to return its
        // shared preferences when getInstance first runs.
        prefs = TOSApplication.getSharedPrefs();
        editor = prefs.edit();

        // Initialize properties
        anyBannerLoadedInSession = false;
        mediator = "NOT_SET";
        interstitialPresenting = false;
    }


    // Handle On Resume
    public void handleMainActivityOnStart() {// Check if already went to the background and then returned
        // Runs only after a real return from the background: both stop timestamps must exist and
        // the app-level stop must not be earlier than the main activity's stop. For example, a
        // lifecycle stop at 500 with an activity stop at 400 proceeds, while 300 against 400
        // returns without doing anything.
        if (TOSLifecycle.getInstance().latestLifecycleOnStopTimestamp == null ||
                TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp == null) { return; }
        if (TOSLifecycle.getInstance().latestLifecycleOnStopTimestamp <
                TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp) { return; }
        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper - handleMainActivityOnStart()"); }

        // Reset in-session banner ad property
        anyBannerLoadedInSession = false;

        // OnResume method
        if (!TOSLegal.getInstance().allowConsentFormToShow() && allowOnResumeAd()) {
            // Shows the on-resume unit at once if it is already cached, otherwise requests it; an
            // ad that loads afterwards can still be shown by checkAndShowOnResume if the app
            // became active recently enough.
            if (mediator.equals("APPLOVIN")) {
                String alOnResumeId = TOSUniques.APPLOVIN_FULL_ONRESUME;
                MaxInterstitialAd maxInterstitialAd = alInterstitialForUnitId(alOnResumeId);

                // isReady guards the MAX show; an instance that is still loading or already used
                // leads to a new fetch, which replaces the map entry for this unit.
                if (maxInterstitialAd != null && maxInterstitialAd.isReady()) { maxInterstitialAd.showAd(); }
                else { fetchALInterstitial(alOnResumeId); }
            }
            else if (mediator.equals("ADMOB")) {
                String amOnResumeId = TOSUniques.ADMOB_FULL_ONRESUME;
                InterstitialAd amOnResumeInstl = amInterstitialForUnitId(amOnResumeId);

                // The AdMob map holds only loaded, not yet shown ads because
                // onAdShowedFullScreenContent removes the entry, so a non-null value here is
                // treated as ready to show.
                if (amOnResumeInstl != null) { SpecialsBridge.interstitialAdShow(amOnResumeInstl, TOSApplication.getActivityContext()); }
                else { fetchAMInterstitial(amOnResumeId); }
            }
        }

        // Refresh stale interstitials (skip first launch) and restart banner
        if (!TOSLifecycle.getInstance().isFirstLaunch) { refreshStaleAMInterstitialsSkipCheck(false); }
        // Always passes true, so every return to the foreground refetches the banner and restarts
        // the refresh timer that handleLifecycleOnStop stopped.
        restartBanners(true);
    }
    public void handleLifecycleOnStop() {
        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper - handleLifecycleOnStop()"); }

        // Cancels pending banner refreshes so none run while the app is in the background;
        // handleMainActivityOnStart starts them again.
        stopAndKillBannerTimer();
    }
    public void handleMainActivityOnDestroy() {
        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper - handleMainActivityOnDestroy()"); }

        // Destroys every cached banner view of both SDKs; the null checks let this run when either
        // map was never created or was already cleared.
        if (amAdViews != null) { for (AdView adView : amAdViews.values()) { if (adView != null) { adView.destroy(); } } }
        if (alMaxAdViews != null) { for (MaxAdView maxAdView : alMaxAdViews.values()) { if (maxAdView != null) { maxAdView.destroy(); } } }

        // With the maps null, alBannerForUnitId and amBannerForUnitId return null until the next
        // banner fetch creates a fresh map.
        amAdViews = null;
        alMaxAdViews = null;
    }


    // Full-Screens - Fetch
    public void prefetchAllInterstitials() {
        // Both the global ads switch and the TOSUniques ad gate must pass; otherwise nothing is
        // fetched and lastFullRefreshCheck stays unset, which also keeps the stale check disabled.
        if (!Common.SHOW_ADS || !TOSUniques.getInstance().adGateSatisfied()) { return; }
        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper - prefetchAllInterstitials"); }


        // List of interstitials to prefetch
        ArrayList<String> interstitialsToCache = new ArrayList<>();
        // The unit id list depends on mediator and on phone or tablet; with any other mediator it
        // stays empty and the loop requests nothing.
        if (mediator.equals("APPLOVIN")) {
            interstitialsToCache = Common.IS_TABLET() ? TOSUniques.allALFullTabletAdIds : TOSUniques.allALFullPhoneAdIds;
        }
        else if (mediator.equals("ADMOB")) {
            interstitialsToCache = Common.IS_TABLET() ? TOSUniques.allAMFullTabletAdIds : TOSUniques.allAMFullPhoneAdIds;
        }


        // Prefetches all the interstitials in the list
        lastFullRefreshCheck = Common.NOW_MICROS();
        // The timestamp set just before this loop enables refreshStaleAMInterstitialsSkipCheck;
        // ids listed in adIdsToSkipForCachingAndRefresh are left out here and in the stale check,
        // and the rest are requested one after another without waiting for results.
        for (String aToCache : interstitialsToCache) {
            if (TOSUniques.getInstance().adIdsToSkipForCachingAndRefresh.contains(aToCache)) { continue; }

            if (mediator.equals("APPLOVIN")) { fetchALInterstitial(aToCache); }
            else if (mediator.equals("ADMOB")) { fetchAMInterstitial(aToCache); }
        }
    }
    /**
     * Each call builds a new MaxInterstitialAd and stores it under its unit id, replacing the
     * previous entry, so alInterstitialForUnitId returns the most recent request whether or not it
     * has loaded yet.
     */
    public void fetchALInterstitial(final String alAdUnitId) {
        if (!Common.SHOW_ADS || !TOSUniques.getInstance().adGateSatisfied()) { return; }
        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper - AppLovin fetchALInterstitial for " + alAdUnitId); }

        // Create interstitial controller
        MaxInterstitialAd maxInterstitialAd = new MaxInterstitialAd(alAdUnitId, TOSApplication.getActivityContext());
        // Registering this class routes the load, display, click and hide events to the AppLovin
        // callbacks below and revenue to onAdRevenuePaid.
        maxInterstitialAd.setListener(this);
        maxInterstitialAd.setRevenueListener(this);

        // Prepare Collections
        if (alMaxInterstitialAds == null) { alMaxInterstitialAds = new HashMap<>(); }
        alMaxInterstitialAds.put(alAdUnitId, maxInterstitialAd);
        // The failure and time maps are created here as well because onAdLoaded and onAdLoadFailed
        // write into them without creating them.
        if (fullLoadFailCount == null) { fullLoadFailCount = new HashMap<>(); }
        if (fullLoadTimes == null) { fullLoadTimes = new HashMap<>(); }

        // Store time stamp (the fail count is reset on a successful load)
        // For AppLovin the timestamp is taken at request time, not when the ad loads.
        fullLoadTimes.put(alAdUnitId, Common.NOW_MICROS());

        // Load the interstitial
        maxInterstitialAd.loadAd();
        // Counted as a request as soon as the load starts; the outcome is counted separately as
        // "load" or "fail" in the callbacks.
        TOSAdalytics.getInstance().logGeneralAdDataEvent("req", "full");
    }
    /**
     * Returns null when the map was never created or the unit was never requested; a non-null
     * instance may still be loading, so callers check isReady before showing.
     */
    public MaxInterstitialAd alInterstitialForUnitId(final String withId) {
        if (alMaxInterstitialAds == null) { return null; }

        return alMaxInterstitialAds.get(withId);
    }
    /**
     * Unlike the AppLovin path, the AdMob interstitial is stored only once it loads, and failures
     * retry on their own through the load callback below.
     */
    public void fetchAMInterstitial(final String amAdUnitId) {
        if (!Common.SHOW_ADS || !TOSUniques.getInstance().adGateSatisfied()) { return; }
        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper - AdMob fetchAMInterstitial for " + amAdUnitId); }

        // Build ad request
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // If consent not given for ads in EEA; fall back on AdMob non-personalized ads
        if (!TOSLegal.getInstance().gdprNotApplicableOrConsentGrantedForAds()) {
            // "npa" set to "1" asks AdMob for non-personalized ads when GDPR applies and ad
            // consent was not granted.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        // Enable restricted data processing when user opted out of sale
        if (TOSLegal.getInstance().doNotSell) {
            // "rdp" set to 1 turns on AdMob restricted data processing when the user opted out of
            // sale; it is added as its own bundle, independent of the npa check.
            Bundle extras = new Bundle();
            extras.putInt("rdp", 1);
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        // Build the ad request
        AdRequest adRequest = adRequestBuilder.build();

        // Load a new interstitial ad
        InterstitialAd.load(
                TOSApplication.getActivityContext(),
                amAdUnitId,
                adRequest,
                new InterstitialAdLoadCallback() {
                    // On ad load failed
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        if (Common.SHOW_DEBUG_LOGS()) {
                            Log.d("DEVELOPER",
                                    "TOSAdHelper AdMob Interstitials - onAdFailedToLoad for AMID: " + amAdUnitId +
                                            " with error: " + loadAdError.toString());
                        }

                        // Remove load timestamp if present
                        if (fullLoadTimes.get(amAdUnitId) != null) { fullLoadTimes.remove(amAdUnitId); }

                        // Check if retry load task needs to be scheduled
                        int failCount;
                        // A missing entry counts as zero earlier failures, so the first failure
                        // for a unit becomes 1.
                        if (fullLoadFailCount.get(amAdUnitId) != null) { failCount = fullLoadFailCount.get(amAdUnitId); }
                        else { failCount = 0; }

                        // Increment fail count and retry load after delay if below limit
                        fullLoadFailCount.put(amAdUnitId, ++failCount);
                        // Only the first two consecutive failures schedule a retry: counts 1 and 2
                        // pass, a third failure records 3 and schedules nothing, and only a
                        // successful load sets the count back to 0. Each retry calls
                        // fetchAMInterstitial again, which logs another "req".
                        if (failCount <= 2) {
                            // new Handler() binds to the Looper of the thread running this
                            // callback, so the 11-second retry runs on that same thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper AdMob Interstitials - Attempting to reload interstitial for AMID: " + amAdUnitId); }
                                    fetchAMInterstitial(amAdUnitId);
                                }
                            }, 11000);
                        }

                        // Analytics
                        TOSAdalytics.getInstance().logGeneralAdDataEvent("fail", "full");
                    }

                    // On ad load success
                    @Override
                    public void onAdLoaded(final InterstitialAd interstitialAd) {
                        // Prepare Collections
                        if (amInterstitialAds == null) { amInterstitialAds = new HashMap<>(); }

                        // Get ad's extra details
                        ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                        final String loadedAdapterName = responseInfo.getMediationAdapterClassName();
                        // The network-side unit id is worked out once per load and captured by the
                        // callbacks below, which use it in their logs and in the revenue report.
                        final String networkAdUnitId = networkAdUnitIdFromGADResponseInfo(responseInfo, amAdUnitId);

                        // Debug logs
                        if (Common.SHOW_DEBUG_LOGS()) {
                            Log.d("DEVELOPER",
                                    "TOSAdHelper AdMob Interstitials - onAdLoaded for AMID: " + interstitialAd.getAdUnitId() +
                                            " Adapter: " + loadedAdapterName +
                                            " Network Ad Unit ID: " + networkAdUnitId);
                            Log.d("DEVELOPER",
                                    "TOSAdHelper AdMob Interstitials - Full Mediation Response: " + responseInfo.getAdapterResponses());
                        }


                        // Full-Screen Content Callbacks
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            // When ad failed to show full-screen content
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                if (Common.SHOW_DEBUG_LOGS()) {
                                    Log.d("DEVELOPER",
                                            "TOSAdHelper AdMob Interstitials - onAdFailedToShowFullScreenContent for AMID: " + amAdUnitId +
                                                    " with error: " + adError.toString() +
                                                    " Adapter: " + loadedAdapterName +
                                                    " Network Ad Unit ID: " + networkAdUnitId);
                                }
                            }

                            // When ad showed full-screen content
                            @Override
                            public void onAdShowedFullScreenContent() {
                                if (Common.SHOW_DEBUG_LOGS()) {
                                    Log.d("DEVELOPER",
                                            "TOSAdHelper AdMob Interstitials - onAdShowedFullScreenContent for AMID: " + amAdUnitId +
                                                    " Adapter: " + loadedAdapterName +
                                                    " Network Ad Unit ID: " + networkAdUnitId);
                                }

                                // Remove stored instance from collections
                                amInterstitialAds.remove(amAdUnitId);
                                // Once removed, this ad can no longer be found for a second show,
                                // and the stale check skips the unit until its next load writes a
                                // new time.
                                fullLoadTimes.remove(amAdUnitId);

                                // Notify that interstitial presenting
                                interstitialPresenting = true;

                                // Adalytics
                                if (amAdUnitId.equals(TOSUniques.ADMOB_FULL_ONRESUME)) {
                                    // Records when the on-resume unit was seen, which
                                    // allowOnResumeAd uses to keep at least 10 minutes between
                                    // on-resume impressions.
                                    lastOnResumeImpTimestamp = Common.NOW_MICROS();
                                    // Analytics
                                    TOSAnalytics.getInstance().sendEvent("cOnResumeShown");
                                }
                                TOSAdalytics.getInstance().logGeneralAdDataEvent("imp", "full");
                                // lastFullImpTimestamp is updated for every interstitial, not only
                                // the on-resume unit.
                                TOSAdalytics.getInstance().lastFullImpTimestamp = Common.NOW_MICROS();

                                // Broadcast interstitial shown
                                Intent notificationIntent = new Intent("tos-custom-notification");
                                // Receivers of "tos-custom-notification" tell events apart by the
                                // "message" extra and the unit by "adUnitId".
                                notificationIntent.putExtra("message", "onInterstitialShown");
                                notificationIntent.putExtra("adUnitId", amAdUnitId);
                                LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(notificationIntent);
                            }

                            // When impression recorded
                            @Override
                            public void onAdImpression() {
                                if (Common.SHOW_DEBUG_LOGS()) {
                                    Log.d("DEVELOPER",
                                            "TOSAdHelper AdMob Interstitials - onAdImpression for AMID: " + amAdUnitId +
                                                    " Adapter: " + loadedAdapterName +
                                                    " Network Ad Unit ID: " + networkAdUnitId);

                                }
                            }

                            // When ad clicked
                            @Override
                            public void onAdClicked() {
                                if (Common.SHOW_DEBUG_LOGS()) {
                                    Log.d("DEVELOPER",
                                            "TOSAdHelper AdMob Interstitials - onAdClicked for AMID: " + amAdUnitId +
                                                    " Adapter: " + loadedAdapterName +
                                                    " Network Ad Unit ID: " + networkAdUnitId);
                                }
                                TOSAdalytics.getInstance().logGeneralAdDataEvent("click", "full");
                            }

                            // When ad dismissed full-screen content
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // On dismissal the presenting flag is cleared and a replacement ad
                                // for the same unit is requested before the broadcast, so the
                                // cache refills without any action from the receivers.
                                if (Common.SHOW_DEBUG_LOGS()) {
                                    Log.d("DEVELOPER",
                                            "TOSAdHelper AdMob Interstitials - onAdDismissedFullScreenContent for AMID: " + amAdUnitId +
                                                    " Adapter: " + loadedAdapterName +
                                                    " Network Ad Unit ID: " + networkAdUnitId);
                                }

                                // Notify that interstitial dismissed
                                interstitialPresenting = false;

                                // Fetch next ad
                                fetchAMInterstitial(amAdUnitId);

                                // Broadcast interstitial dismissed
                                Intent notificationIntent = new Intent("tos-custom-notification");
                                notificationIntent.putExtra("message", "onInterstitialDismissed");
                                notificationIntent.putExtra("adUnitId", amAdUnitId);
                                LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(notificationIntent);
                            }
                        });

                        // On paid event
                        interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                String precision;
                                // Maps AdValue's precision constants 0 to 3 to labels; any other
                                // value is reported as "admob_err".
                                switch (adValue.getPrecisionType()) {
                                    case 0:
                                        precision = "admob_unknown";
                                        break;
                                    case 1:
                                        precision = "admob_estimated";
                                        break;
                                    case 2:
                                        precision = "admob_publisher_provided";
                                        break;
                                    case 3:
                                        precision = "admob_precise";
                                        break;
                                    default:
                                        precision = "admob_err";
                                        break;
                                }

                                // AdMob reports the value in micro-units of the currency, so
                                // multiplying by 0.000001 converts it; for example 1500 micros
                                // become 0.0015.
                                TOSAdalytics.getInstance().adalytics2Imp(
                                        networkAdUnitId,
                                        adValue.getValueMicros() * 0.000001,
                                        precision,
                                        adValue.getCurrencyCode()
                                );
                            }
                        });


                        // Add cached interstitial ad to collection
                        amInterstitialAds.put(interstitialAd.getAdUnitId(), interstitialAd);

                        // Store fail count and time stamp
                        fullLoadFailCount.put(interstitialAd.getAdUnitId(), 0);
                        // Load success resets the retry count and records the load time that
                        // refreshStaleAMInterstitialsSkipCheck measures against its one-hour
                        // limit; the on-resume check that follows may then show the ad at once.
                        fullLoadTimes.put(interstitialAd.getAdUnitId(), Common.NOW_MICROS());

                        // Check for OnResume additional conditions
                        checkAndShowOnResume(interstitialAd, null);

                        // Analytics
                        TOSAdalytics.getInstance().logGeneralAdDataEvent("load", "full");
                    }
                });

        // Analytics
        TOSAdalytics.getInstance().logGeneralAdDataEvent("req", "full");
    }
    /**
     * Returns only loaded, not yet shown AdMob interstitials; null means nothing is cached for the
     * unit or the map does not exist.
     */
    public InterstitialAd amInterstitialForUnitId(final String withId) {
        if (amInterstitialAds == null) { return null; }

        return amInterstitialAds.get(withId);
    }
    // Banners - Fetch
    public void restartBanners(boolean resyncAll) {
        // Refetches when no banner has loaded this session or when resyncAll forces it; with
        // resyncAll false and a banner already loaded, neither the fetch nor the timer reset
        // happens.
        if (!anyBannerLoadedInSession || resyncAll) {
            if (mediator.equals("APPLOVIN")) { fetchBanner(TOSUniques.APPLOVIN_BANNER_ID); }
            else if (mediator.equals("ADMOB")) { fetchBanner(TOSUniques.ADMOB_BANNER_ID); }

            // The timer restarts right after the fetch, so the next automatic refresh comes a full
            // interval after this one.
            resetBannerTimer();
        }
    }
    /**
     * Uses the same gates as fetchBanner; when a gate fails it returns before stopping, leaving
     * any current timer as it is.
     */
    private void resetBannerTimer() {
        if (!Common.SHOW_ADS || !TOSUniques.getInstance().adGateSatisfied() ||
                !TOSUniques.getInstance().bannerEnabled()) { return; }

        // Stopping first keeps at most one refresh pending, since every live handler would keep
        // reposting the runnable on its own.
        stopAndKillBannerTimer();
        // A new Handler binds to the calling thread's Looper, so every later refresh runs on that
        // thread.
        bannerTimerHandler = new Handler();
        bannerTimerHandler.postDelayed(bannerTimerRunnable, (long) (TOSUniques.BANNER_REFRESH_TIME * 1000));
    }
    private void stopAndKillBannerTimer() {
        if (bannerTimerHandler != null) {
            // Passing null removes every callback and message on this handler, including the
            // reposted refresh runnable.
            bannerTimerHandler.removeCallbacksAndMessages(null);
            bannerTimerHandler = null;
        }
    }
    /**
     * Entry point for banners of both SDKs: it checks the ads switch, the ad gate and the banner
     * flag, then dispatches by mediator; fetchALBanner and fetchAMBanner do not repeat these
     * checks.
     */
    public void fetchBanner(final String adUnitId) {
        if (!Common.SHOW_ADS || !TOSUniques.getInstance().adGateSatisfied() ||
                !TOSUniques.getInstance().bannerEnabled()) { return; }

        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper - fetchBanner for " + adUnitId); }


        if (mediator.equals("APPLOVIN")) { fetchALBanner(adUnitId); }
        else if (mediator.equals("ADMOB")) { fetchAMBanner(adUnitId); }
    }
    /**
     * Builds a fresh MaxAdView on every call, because a refresh in this class replaces the view
     * instead of reloading the old one.
     */
    public void fetchALBanner(final String alAdUnitId) {
        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper - AppLovin fetchBanner for " + alAdUnitId); }

        // Create banner view
        final MaxAdView maxAdView = new MaxAdView(alAdUnitId, TOSApplication.getActivityContext());
        maxAdView.setListener(this);
        maxAdView.setRevenueListener(this);
        // Immediate manual refresh logic
        maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        // SDK auto refresh is turned off because bannerTimerRunnable drives refreshes; the extra
        // parameter set just before lets that pause take effect immediately.
        maxAdView.stopAutoRefresh();

        // Prepare Collections
        if (alMaxAdViews == null) { alMaxAdViews = new HashMap<>(); }
        // Replaces any earlier view stored for this unit, and destroys that one.
        MaxAdView previousMaxAdView = alMaxAdViews.put(alAdUnitId, maxAdView);
        if (previousMaxAdView != null) { previousMaxAdView.destroy(); }

        // APS bid request before loading the banner
        String apsBannerId = TOSUniques.apsIdFromALId.get(TOSUniques.APPLOVIN_BANNER_ID);
        // The APS slot id is looked up by TOSUniques.APPLOVIN_BANNER_ID, not by the alAdUnitId
        // argument, and is requested at the 320 by 50 banner size.
        DTBAdSize amazonAdSize = new DTBAdSize(320, 50, apsBannerId);
        DTBAdRequest dtbAdRequest = new DTBAdRequest();
        dtbAdRequest.setSizes(amazonAdSize);
        // The MAX banner loads only after the APS request answers: a bid is attached as
        // "amazon_ad_response", a failure as "amazon_ad_error", and the view loads in both cases.
        dtbAdRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(final com.amazon.device.ads.AdError adError) {
                maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                maxAdView.loadAd();
            }

            @Override
            public void onSuccess(final DTBAdResponse dtbAdResponse) {
                maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                maxAdView.loadAd();
            }
        });

        // Analytics
        TOSAdalytics.getInstance().logGeneralAdDataEvent("req", "banner");

        // Broadcast banner created
        Intent notificationIntent = new Intent("tos-custom-notification");
        // Sent right after the view is created, before any load result, so receivers can already
        // take the new view from alBannerForUnitId; "AdHelperBannerLoaded" follows from
        // onAdLoaded.
        notificationIntent.putExtra("message", "AdHelperBannerCreated");
        LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(notificationIntent);
    }
    /**
     * Returns the latest view created for the unit, loaded or not, or null before the first fetch
     * or after handleMainActivityOnDestroy.
     */
    public MaxAdView alBannerForUnitId(final String withId) {
        if (alMaxAdViews == null) { return null; }

        return alMaxAdViews.get(withId);
    }
    /**
     * Follows the same replace-and-destroy steps as fetchALBanner, but the APS bid travels inside
     * the AdMob request as custom event extras instead of a separate request made first.
     */
    public void fetchAMBanner(final String amAdUnitId) {
        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper - AdMob fetchBanner for " + amAdUnitId); }

        // Create banner view
        final AdView adView = new AdView(TOSApplication.getActivityContext());
        // Both the size and the unit id are set before loadAd is called at the end of this method.
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(amAdUnitId);

        // Prepare Collections
        if (amAdViews == null) { amAdViews = new HashMap<>(); }
        AdView previousAdView = amAdViews.put(amAdUnitId, adView);
        if (previousAdView != null) { previousAdView.destroy(); }

        // Create an ad request with APS custom event extras
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (!TOSLegal.getInstance().gdprNotApplicableOrConsentGrantedForAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        if (TOSLegal.getInstance().doNotSell) {
            Bundle extras = new Bundle();
            extras.putInt("rdp", 1);
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // DTBAdUtil builds the bundle for the APS custom banner event from the APS id mapped from
        // TOSUniques.ADMOB_BANNER_ID, at 320 by 50.
        adRequestBuilder.addCustomEventExtrasBundle(APSAdMobCustomBannerSingleEvent.class,
                DTBAdUtil.createAdMobBannerRequestBundle(TOSUniques.apsIdFromAmId.get(TOSUniques.ADMOB_BANNER_ID), 320, 50));
        AdRequest adRequest = adRequestBuilder.build();

        // Set listener, then start loading the ad
        adView.setAdListener(new AdListener() {
            // Each refresh creates a new AdView, so this listener and the paid-event listener it
            // attaches belong to one view.
            @Override
            public void onAdLoaded() {
                // Get ad's extra details
                ResponseInfo responseInfo = adView.getResponseInfo();
                final String loadedAdapterName = responseInfo.getMediationAdapterClassName();
                // Resolved once per load and captured by the revenue listener below.
                final String networkAdUnitId = networkAdUnitIdFromGADResponseInfo(responseInfo, amAdUnitId);

                // Debug logs
                if (Common.SHOW_DEBUG_LOGS()) {
                    Log.d("DEVELOPER",
                            "TOSAdHelper AdMob Banners - onAdLoaded for AMID: " + amAdUnitId +
                                    " Adapter: " + loadedAdapterName +
                                    " Network Ad Unit ID: " + networkAdUnitId);

                    Log.d("DEVELOPER",
                            "TOSAdHelper AdMob Banners - Full Mediation Response: " + responseInfo.getAdapterResponses());
                }

                // On paid event
                adView.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        String precision;
                        switch (adValue.getPrecisionType()) {
                            case 0:
                                precision = "admob_unknown";
                                break;
                            case 1:
                                precision = "admob_estimated";
                                break;
                            case 2:
                                precision = "admob_publisher_provided";
                                break;
                            case 3:
                                precision = "admob_precise";
                                break;
                            default:
                                precision = "admob_err";
                                break;
                        }

                        TOSAdalytics.getInstance().adalytics2Imp(
                                networkAdUnitId,
                                adValue.getValueMicros() * 0.000001,
                                precision,
                                adValue.getCurrencyCode()
                        );
                    }
                });

                // Analytics
                TOSAdalytics.getInstance().logGeneralAdDataEvent("load", "banner");
                // Load and impression are logged together here, whereas interstitial impressions
                // are logged only when the ad is shown.
                TOSAdalytics.getInstance().logGeneralAdDataEvent("imp", "banner");

                // Notify that at least one banner loaded
                anyBannerLoadedInSession = true;

                // Broadcast banner loaded
                Intent notificationIntent = new Intent("tos-custom-notification");
                // Marks the session as having a banner, then tells receivers the view now holds an
                // ad.
                notificationIntent.putExtra("message", "AdHelperBannerLoaded");
                LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(notificationIntent);
            }

            @Override
            public void onAdImpression() {
                if (Common.SHOW_DEBUG_LOGS()) {
                    Log.d("DEVELOPER",
                            "TOSAdHelper AdMob Banners - onAdImpression for AMID: " + amAdUnitId);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (Common.SHOW_DEBUG_LOGS()) {
                    Log.d("DEVELOPER",
                            "TOSAdHelper AdMob Banners - onAdFailedToLoad for AMID: " + amAdUnitId +
                                    " with error: " + adError.toString());
                }
                // Analytics
                TOSAdalytics.getInstance().logGeneralAdDataEvent("fail", "banner");
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {
                if (Common.SHOW_DEBUG_LOGS()) {
                    Log.d("DEVELOPER",
                            "TOSAdHelper AdMob Banners - onAdClicked for AMID: " + amAdUnitId);
                }

                // Analytics
                if (lastBannerTappedAt == null) { TOSAdalytics.getInstance().logGeneralAdDataEvent("click", "banner"); }
                else {
                    // Taps within 5 seconds of the previous tap are not logged, while the tap time
                    // is updated either way; for example taps at 0, 3 and 7 seconds log only the
                    // first, because each gap is under 5.
                    double tappedTimeDiff = Common.NOW_MICROS() - lastBannerTappedAt;
                    if ((tappedTimeDiff * 0.000001) > 5.0) { TOSAdalytics.getInstance().logGeneralAdDataEvent("click", "banner"); }
                }
                lastBannerTappedAt = Common.NOW_MICROS();
            }

            @Override
            public void onAdClosed() {

            }
        });
        // The listener is attached before the load starts, so every callback of this load reaches
        // it.
        adView.loadAd(adRequest);

        // Analytics
        TOSAdalytics.getInstance().logGeneralAdDataEvent("req", "banner");

        // Broadcast banner created
        Intent notificationIntent = new Intent("tos-custom-notification");
        // Same early "AdHelperBannerCreated" broadcast as the AppLovin path, sent before the load
        // result is known.
        notificationIntent.putExtra("message", "AdHelperBannerCreated");
        LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(notificationIntent);
    }
    /**
     * Returns the latest AdView for the unit, which may still be loading, or null when none
     * exists.
     */
    public AdView amBannerForUnitId(final String withId) {
        if (amAdViews == null) { return null; }

        return amAdViews.get(withId);
    }


    // AppLovin Listener (Banners, Interstitials)
    @Override
    public void onAdLoaded(final MaxAd ad) {
        // Any unit id other than TOSUniques.APPLOVIN_BANNER_ID is handled as an interstitial in
        // this and every AppLovin callback below.
        if (ad.getAdUnitId().equals(TOSUniques.APPLOVIN_BANNER_ID)) {// Banners
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Banners - onAdLoaded for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }

            // Analytics
            TOSAdalytics.getInstance().logGeneralAdDataEvent("load", "banner");
            TOSAdalytics.getInstance().logGeneralAdDataEvent("imp", "banner");

            // Notify that at least one banner loaded
            anyBannerLoadedInSession = true;

            // Broadcast banner loaded
            Intent notificationIntent = new Intent("tos-custom-notification");
            notificationIntent.putExtra("message", "AdHelperBannerLoaded");
            LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(notificationIntent);
        }
        else {// Interstitials
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Interstitials - onAdLoaded for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }

            // A successful load resets the retry count; the load time was already written when the
            // request was made, and checkAndShowOnResume receives the MaxInterstitialAd kept in
            // the map for this unit.
            fullLoadFailCount.put(ad.getAdUnitId(), 0);

            // Check for OnResume additional conditions
            checkAndShowOnResume(null, alInterstitialForUnitId(ad.getAdUnitId()));

            // Analytics
            TOSAdalytics.getInstance().logGeneralAdDataEvent("load", "full");
        }
    }
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Banner failures are only counted; a new banner is requested only by the refresh timer or
        // by restartBanners.
        if (adUnitId.equals(TOSUniques.APPLOVIN_BANNER_ID)) {// Banners
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Banners - onAdLoadFailed for ALID: " + adUnitId +
                                " with error: " + error.toString());
            }

            // Analytics
            TOSAdalytics.getInstance().logGeneralAdDataEvent("fail", "banner");
        }
        else {// Interstitials
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Interstitials - onAdLoadFailed for ALID: " + adUnitId +
                                " with error: " + error.toString());
            }

            // Remove load timestamp if present
            if (fullLoadTimes.get(adUnitId) != null) { fullLoadTimes.remove(adUnitId); }

            // Check if retry load task needs to be scheduled
            int failCount;
            // Same retry rule as the AdMob path: a missing count is 0, the first two consecutive
            // failures retry after 11 seconds through a new instance, and a third or later
            // consecutive failure schedules nothing.
            if (fullLoadFailCount.get(adUnitId) != null) { failCount = fullLoadFailCount.get(adUnitId); }
            else { failCount = 0; }

            // Increment fail count and retry load after delay if below limit
            fullLoadFailCount.put(adUnitId, ++failCount);
            if (failCount <= 2) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper AppLovin Interstitials - Attempting to reload interstitial for ALID: " + adUnitId); }
                        fetchALInterstitial(adUnitId);
                    }
                }, 11000);
            }

            // Analytics
            TOSAdalytics.getInstance().logGeneralAdDataEvent("fail", "full");
        }
    }
    @Override
    public void onAdDisplayed(final MaxAd ad) {
        // Banner display is only logged; for interstitials, display sets the presenting flag,
        // tracks on-resume timing and broadcasts the shown event, as onAdShowedFullScreenContent
        // does on the AdMob path.
        if (ad.getAdUnitId().equals(TOSUniques.APPLOVIN_BANNER_ID)) {// Banners
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Banners - onAdDisplayed for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }
        }
        else {// Interstitials
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Interstitials - onAdDisplayed for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }

            // Notify that interstitial showed
            interstitialPresenting = true;

            // Adalytics
            if (ad.getAdUnitId().equals(TOSUniques.APPLOVIN_FULL_ONRESUME)) {
                lastOnResumeImpTimestamp = Common.NOW_MICROS();
                // Analytics
                TOSAnalytics.getInstance().sendEvent("cOnResumeShown");
            }
            TOSAdalytics.getInstance().logGeneralAdDataEvent("imp", "full");
            TOSAdalytics.getInstance().lastFullImpTimestamp = Common.NOW_MICROS();

            // Broadcast interstitial shown
            Intent notificationIntent = new Intent("tos-custom-notification");
            notificationIntent.putExtra("message", "onInterstitialShown");
            notificationIntent.putExtra("adUnitId", ad.getAdUnitId());
            LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(notificationIntent);
        }
    }
    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // Display failures are only logged for both formats; interstitialPresenting is left
        // unchanged and no new fetch is made.
        if (ad.getAdUnitId().equals(TOSUniques.APPLOVIN_BANNER_ID)) {// Banners
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Banners - onAdDisplayFailed for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }
        }
        else {// Interstitials
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Interstitials - onAdDisplayFailed for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }
        }
    }
    @Override
    public void onAdClicked(final MaxAd ad) {
        if (ad.getAdUnitId().equals(TOSUniques.APPLOVIN_BANNER_ID)) {// Banners
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Banners - onAdClicked for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }

            // Analytics
            if (lastBannerTappedAt == null) { TOSAdalytics.getInstance().logGeneralAdDataEvent("click", "banner"); }
            else {
                // Same 5-second tap grouping as the AdMob banner listener, sharing
                // lastBannerTappedAt with it.
                final double tappedTimeDiff = Common.NOW_MICROS() - lastBannerTappedAt;
                if ((tappedTimeDiff * 0.000001) > 5.0) { TOSAdalytics.getInstance().logGeneralAdDataEvent("click", "banner"); }
            }
            lastBannerTappedAt = Common.NOW_MICROS();
        }
        else {// Interstitials
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Interstitials - onAdClicked for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }

            // Analytics
            TOSAdalytics.getInstance().logGeneralAdDataEvent("click", "full");
        }
    }
    @Override
    public void onAdExpanded(final MaxAd ad) {
        if (ad.getAdUnitId().equals(TOSUniques.APPLOVIN_BANNER_ID)) {// Banners
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Banners - onAdExpanded for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }
        }
        else {// Interstitials
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Interstitials - onAdExpanded for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }
        }
    }
    @Override
    public void onAdCollapsed(final MaxAd ad) {
        if (ad.getAdUnitId().equals(TOSUniques.APPLOVIN_BANNER_ID)) {// Banners
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Banners - onAdCollapsed for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }
        }
        else {// Interstitials
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Interstitials - onAdCollapsed for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }
        }
    }
    @Override
    public void onAdHidden(final MaxAd ad) {
        // Hiding an interstitial is the AppLovin counterpart of dismissal: presenting is cleared,
        // the unit is requested again, and "onInterstitialDismissed" is broadcast; hidden banners
        // are only logged.
        if (ad.getAdUnitId().equals(TOSUniques.APPLOVIN_BANNER_ID)) {// Banners
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Banners - onAdHidden for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }
        }
        else {// Interstitials
            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER",
                        "TOSAdHelper AppLovin Interstitials - onAdHidden for ALID: " + ad.getAdUnitId() +
                                " Adapter: " + ad.getNetworkName() +
                                " Network Ad Unit ID: " + ad.getNetworkPlacement());
            }

            // Notify that interstitial dismissed
            interstitialPresenting = false;

            // Fetch next ad
            fetchALInterstitial(ad.getAdUnitId());

            // Broadcast interstitial dismissed
            Intent notificationIntent = new Intent("tos-custom-notification");
            notificationIntent.putExtra("message", "onInterstitialDismissed");
            notificationIntent.putExtra("adUnitId", ad.getAdUnitId());
            LocalBroadcastManager.getInstance(TOSApplication.getAppContext()).sendBroadcast(notificationIntent);
        }
    }


    // Common helpers
    private String networkAdUnitIdFromGADResponseInfo(final ResponseInfo responseInfo, final String amAdUnitId) {
        // Works out the ad network's own unit id for the ad that filled, and returns "tos_error"
        // when no branch matches. AdMob's own adapter reports the AdMob unit id itself, while
        // mediated networks are looked up among the adapter responses.
        String networkAdUnitId = "tos_error";// Get actual Network Ad Unit ID and Adapter class name of ad
        String loadedAdapterName = responseInfo.getMediationAdapterClassName();
        if (loadedAdapterName.contains("admob.AdMobAdapter")) {// AdMob backfills
            networkAdUnitId = amAdUnitId;
        }
        else {// AdMob Network Mediation
            // Stops at the first response whose adapter class equals the filling adapter and that
            // has no error; its credentials hold the network's id under a key that depends on the
            // network, and any other network leaves "tos_error".
            for (AdapterResponseInfo adInfo : responseInfo.getAdapterResponses()) {
                if (adInfo.getAdapterClassName().equals(loadedAdapterName) && adInfo.getAdError() == null) {
                    Bundle extras = adInfo.getCredentials();
                    if (loadedAdapterName.contains("unity.")) { networkAdUnitId = extras.getString("zoneId"); }
                    else if (loadedAdapterName.contains("facebook.")) { networkAdUnitId = extras.getString("placement_id"); }
                    else if (loadedAdapterName.contains("applovin.")) { networkAdUnitId = extras.getString("zone_id"); }

                    break;
                }
                // A response from the generic CustomEventAdapter is matched by the filling class
                // name instead: TOSAdMobCustomInterstitial gets a fixed label, and the APS banner
                // event gets the APS id mapped from the AdMob unit.
                if (adInfo.getAdapterClassName().equals("com.google.ads.mediation.customevent.CustomEventAdapter")
                        && adInfo.getAdError() == null) {// Custom Event
                    if (loadedAdapterName.contains("TOSAdMobCustomInterstitial")) {
                        networkAdUnitId = "TOSAdMobCustomInterstitial";
                        break;
                    }
                    if (loadedAdapterName.contains("APSAdMobCustomBannerSingleEvent")) {
                        networkAdUnitId = TOSUniques.apsIdFromAmId.get(amAdUnitId);
                        break;
                    }
                }
            }
        }

        // The result can also be null when the credentials lack the expected key or the id map has
        // no entry for the unit.
        return networkAdUnitId;
    }


    // Ad Revenue paid callbacks
    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        // Reports impression-level revenue for MAX ads; any exception is caught and sent as the
        // "cALILRDException" event instead of reaching the SDK callback.
        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper AppLovin - onAdRevenuePaid for ad: " + ad); }

        try {
            // Element of an impression-level revenue level value
            double revenue = ad.getRevenue();                                           // Double, 3rd party ad revenue
            String precision = ad.getRevenuePrecision();                                // String, impression-level ad revenue precision
            String placementId = ad.getNetworkPlacement();                              // String, network placement ID

            // Revenue from the AdMob network is skipped on this path; the network name match
            // ignores case.
            if (ad.getNetworkName().toLowerCase().contains("admob")) { return; }
            // The placement defaults to the network's placement id, but AppLovin's own network
            // uses the MAX unit id and amazon_marketplace uses the APS id mapped from the MAX unit
            // id.
            if (ad.getNetworkName().toLowerCase().contains("applovin")) { placementId = ad.getAdUnitId(); }
            if (ad.getNetworkName().toLowerCase().contains("amazon_marketplace")) {
                placementId = TOSUniques.apsIdFromALId.get(ad.getAdUnitId());
            }

            // Currency is always "USD" on this path, while the AdMob paid listeners pass the
            // currency code they receive.
            TOSAdalytics.getInstance().adalytics2Imp(placementId, revenue, precision, "USD");
        }
        catch (Exception e) {// Analytics
            // Error reports merge the TOSUniques and TOSAnalytics common parameters, add the
            // exception text cut by limitStrTo100, and send the event both to Firebase Analytics
            // and through sendAfEvent.
            Map<String, Object> eventParamsMap = new HashMap<>();
            Map<String, Object> cParamsMap = TOSAnalytics.getInstance().TOSAnalyticsEventParams();
            eventParamsMap.putAll(TOSUniques.getInstance().uniqueAdalytics2EventParams());
            eventParamsMap.putAll(cParamsMap);// add commons
            eventParamsMap.put("cDetails", TOSUtilities.limitStrTo100(e.toString()));
            TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cALILRDException",
                    TOSUtilities.analyticsMapToBundle(eventParamsMap));
            TOSAnalytics.getInstance().sendAfEvent("cALILRDException", eventParamsMap);
        }
    }
    @Override
    public void onAdEvent(final String event, final Bundle data) {
        // Only "impression" is handled; every other notification is ignored.
        switch (event) {
            case "impression": {
                try {
                    // Element of an impression-level revenue callback
                    String encryptedCPM = data.getString("encrypted_cpm");// String, encrypted CPM

                    // An impression without "encrypted_cpm" sends nothing; when present the value
                    // is forwarded unchanged in "cFANILRDEvent" along with the common parameters.
                    if (encryptedCPM != null) {
                        // Analytics
                        Map<String, Object> eventParamsMap = new HashMap<>();
                        Map<String, Object> cParamsMap = TOSAnalytics.getInstance().TOSAnalyticsEventParams();
                        eventParamsMap.putAll(TOSUniques.getInstance().uniqueAdalytics2EventParams());
                        eventParamsMap.putAll(cParamsMap);// add commons
                        eventParamsMap.put("cEncryptedCPM", encryptedCPM);
                        TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cFANILRDEvent",
                                TOSUtilities.analyticsMapToBundle(eventParamsMap));
                        TOSAnalytics.getInstance().sendAfEvent("cFANILRDEvent", eventParamsMap);
                    }
                }
                catch (Exception e) {// Analytics
                    // Same error report as in onAdRevenuePaid, under its own event name.
                    Map<String, Object> eventParamsMap = new HashMap<>();
                    Map<String, Object> cParamsMap = TOSAnalytics.getInstance().TOSAnalyticsEventParams();
                    eventParamsMap.putAll(TOSUniques.getInstance().uniqueAdalytics2EventParams());
                    eventParamsMap.putAll(cParamsMap);// add commons
                    eventParamsMap.put("cDetails", TOSUtilities.limitStrTo100(e.toString()));
                    TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cFANILRDException",
                            TOSUtilities.analyticsMapToBundle(eventParamsMap));
                    TOSAnalytics.getInstance().sendAfEvent("cFANILRDException", eventParamsMap);
                }

                break;
            }
            default:
                break;
        }
    }


    // Init and Startup
    public void finishMediatorInitAndStartup() {
        // Runs once the mediator is set: it replaces only the chosen SDK's maps, resets both
        // shared failure and time maps, prefetches interstitials, then tells TOSUniques that
        // startup is done. Calling it again discards that SDK's cached ads and all retry counts.
        if (mediator.equals("APPLOVIN")) {
            alMaxAdViews = new HashMap<>();
            alMaxInterstitialAds = new HashMap<>();
        }
        else if (mediator.equals("ADMOB")) {
            amAdViews = new HashMap<>();
            amInterstitialAds = new HashMap<>();
        }

        fullLoadFailCount = new HashMap<>();
        fullLoadTimes = new HashMap<>();

        // Prefetching comes after the maps exist because the AdMob load callbacks write into
        // fullLoadFailCount and fullLoadTimes without creating them.
        prefetchAllInterstitials();
        TOSUniques.getInstance().mediatorInitAndStartupFinished();
    }


    // OnResume business logic
    private boolean allowOnResumeAd() {
        // Gates for showing onResume Ad
        if (TOSAnalytics.getInstance().cLTSeshCount <= 1) { return false; }
        // Gates apply in order: more than one lifetime session (checked just before), no
        // interstitial presenting, and accepted terms; an AdMob on-resume ad filled by
        // TOSAdMobCustomInterstitial is then allowed at once, and every other case also needs the
        // ad gate and 10 minutes since the last on-resume impression.
        if (interstitialPresenting) { return false; }
        if (!TOSLegal.getInstance().cTermsAndPrivacyAccepted) { return false; }

        // AdMob custom on resume interstitial skips the remaining gates
        if (mediator.equals("ADMOB")) {
            InterstitialAd amOnResumeInstl = amInterstitialForUnitId(TOSUniques.ADMOB_FULL_ONRESUME);

            if (amOnResumeInstl != null) {
                ResponseInfo responseInfo = amOnResumeInstl.getResponseInfo();
                if (responseInfo != null) {
                    String loadAdapterName = responseInfo.getMediationAdapterClassName();
                    // The null checks cover a unit with no cached ad, an ad without response info
                    // and a missing adapter name, all of which fall through to the normal gates.
                    if (loadAdapterName != null && loadAdapterName.contains("TOSAdMobCustomInterstitial")) { return true; }
                }
            }
        }

        // Check if allowed to show based on ad gates
        if (!TOSUniques.getInstance().adGateSatisfied()) { return false; }

        // Check if at least 10 min has elapsed since the last on resume impression
        if (lastOnResumeImpTimestamp != null) {
            // Elapsed seconds, from the microsecond timestamps.
            final double cTimeElapsed = (Common.NOW_MICROS() - lastOnResumeImpTimestamp) * 0.000001;
            // The cast applies to the seconds before the division, so this is whole minutes
            // rounded down: 599.9 seconds gives 599 / 60 = 9 and is refused, while 600 seconds
            // gives exactly 10 and passes.
            final double cMinElapsed = (long) cTimeElapsed / 60;
            if (cMinElapsed < 10.0) { return false; }
        }

        return true;
    }
    /**
     * Called from both load callbacks with the argument for the current mediator set; it shows the
     * ad only if it is the on-resume unit, TOSUniques approves it, the app became active less than
     * MAX_ONRESUME_LOAD_TIME seconds ago, and allowOnResumeAd passes.
     */
    private void checkAndShowOnResume(InterstitialAd amInterstitial, MaxInterstitialAd alInterstitial) {
        if (!Common.SHOW_ADS || !TOSUniques.getInstance().adGateSatisfied()) { return; }

        // Check if OnResume ad
        String onResumeUnitId = mediator.equals("APPLOVIN") ? TOSUniques.APPLOVIN_FULL_ONRESUME : TOSUniques.ADMOB_FULL_ONRESUME;
        // Only the instance that belongs to the current mediator is dereferenced, so the caller
        // must pass a non-null one for that mediator. Any mediator other than "APPLOVIN" reads
        // amInterstitial.
        String loadedUnitId = mediator.equals("APPLOVIN") ? alInterstitial.getAdUnitId() : amInterstitial.getAdUnitId();
        // Every other unit returns here, so ordinary prefetched interstitials are never shown by
        // this method.
        if (!onResumeUnitId.equals(loadedUnitId)) { return; }

        // Check if this on resume interstitial is allowed to show
        if (!TOSUniques.getInstance().showThisOnResumeInterstitial(amInterstitial, alInterstitial)) { return; }

        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper Interstitials - On Resume Load time: " + TOSLifecycle.getInstance().cSecSinceActive()); }


        // Only show if the app became active less than 2.5 seconds ago
        if (TOSLifecycle.getInstance().cSecSinceActive().floatValue() >= TOSUniques.MAX_ONRESUME_LOAD_TIME) { return; }
        // allowOnResumeAd runs after the load-time check and adds the session, presenting, terms
        // and spacing gates.
        if (!allowOnResumeAd()) { return; }


        // Only the SDK matching mediator shows; the AppLovin instance must also report isReady.
        if (mediator.equals("APPLOVIN")) {
            if (alInterstitial != null && alInterstitial.isReady()) { alInterstitial.showAd(); }
        }
        else if (mediator.equals("ADMOB")) {
            if (amInterstitial != null) { SpecialsBridge.interstitialAdShow(amInterstitial, TOSApplication.getActivityContext()); }
        }
    }
    /**
     * Requests a replacement for every cached AdMob interstitial loaded more than an hour ago;
     * unless shouldSkip is true, a scan runs at most once per 30 seconds.
     */
    public void refreshStaleAMInterstitialsSkipCheck(final boolean shouldSkip) {
        if (Common.SHOW_DEBUG_LOGS()) { Log.d("DEVELOPER", "TOSAdHelper - refreshStaleInterstitials"); }
        // Returns while lastFullRefreshCheck is null, that is until prefetchAllInterstitials has
        // run.
        if (!Common.SHOW_ADS || !TOSUniques.getInstance().adGateSatisfied() || lastFullRefreshCheck == null) { return; }

        final Long currentTimestamp = Common.NOW_MICROS();
        // Integer division truncates to whole seconds: 29.9 seconds since the last check gives 29
        // and returns, 30.0 gives 30 and proceeds; the check time is updated only when a scan
        // actually runs.
        if (!shouldSkip && ((currentTimestamp - lastFullRefreshCheck) / 1000000L) < 30L) { return; }
        lastFullRefreshCheck = currentTimestamp;


        // Walks the AdMob id list for the device type whatever the mediator; units with no stored
        // time (never loaded, failed, or currently shown) are skipped.
        for (String aToCache : Common.IS_TABLET() ? TOSUniques.allAMFullTabletAdIds : TOSUniques.allAMFullPhoneAdIds) {
            if (TOSUniques.getInstance().adIdsToSkipForCachingAndRefresh.contains(aToCache)) { continue; }

            // Check for timestamp
            if (fullLoadTimes.get(aToCache) == null) { continue; }
            final Long thisFullLoadTimestamp = fullLoadTimes.get(aToCache);

            // Refresh load and time stamp if above limit
            if (((currentTimestamp - thisFullLoadTimestamp) / 1000000L) > 3600L) {
                // More than 3600 whole seconds triggers the refresh: the cached ad and its time
                // are dropped before the new request, so the old ad cannot be shown, and if the
                // reload fails the unit stays out of later scans until a load succeeds.
                amInterstitialAds.remove(aToCache);
                fullLoadTimes.remove(aToCache);
                fetchAMInterstitial(aToCache);
            }
        }
    }
}
