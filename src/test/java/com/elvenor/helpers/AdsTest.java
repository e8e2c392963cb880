/*
 * Robolectric tests for the ad helpers, run through the real MainActivity with SDK classes whose
 * static fields set fill and revenue and whose calls are logged. The helpers below count those log
 * lines and the notification broadcasts, reach private TOSAdHelper fields by reflection, and
 * advance the main looper to move timers forward. Each test sets SDK or remote config values first
 * and then launches. It then drives clicks, clock shifts and returns from the background, and
 * checks the counts in TOSAdalytics, TOSAnalytics and the logs.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.elvenor.solitaireGP.MainActivity;
import com.facebook.ads.AdSDKNotificationManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.safedk.android.internal.special.SpecialsBridge;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdsTest extends AppTestBase {
    /**
     * WON is the third entry and NEW the second entry of the AdMob phone full-screen ids; RESUME
     * is the on-resume unit.
     */
    static final String RESUME = TOSUniques.ADMOB_FULL_ONRESUME, WON = TOSUniques.allAMFullPhoneAdIds.get(2),
            NEW = TOSUniques.allAMFullPhoneAdIds.get(1), BANNER = TOSUniques.ADMOB_BANNER_ID;

    static TOSAdHelper ads() {
        return TOSAdHelper.getInstance();
    }

    /**
     * Counts the logged lines for a tag that start with the prefix, so "interstitial" also matches
     * every interstitial line that has more after it.
     */
    static int n(String tag, String start) {
        int c = 0;
        for (String m : logged(tag)) if (m.startsWith(start)) c++;
        return c;
    }

    static int loads(String id) {
        return n("AdMob", "interstitial " + id + " load,");
    }

    static List<String> messages() {
        List<String> out = new ArrayList<>();
        // Only broadcasts with the tos-custom-notification action count; their message extra is
        // what the assertions look for.
        for (Intent i : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("tos-custom-notification".equals(i.getAction())) out.add(i.getStringExtra("message"));
        }
        return out;
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void idleFor(double seconds) {
        // Seconds become milliseconds: 10.9 s idles 10,900 ms and runs only the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    // Background, then foreground after the given minutes (over 30 makes a new session)
    static void backAfter(ActivityController<MainActivity> c, long minutes) {
        c.pause().stop();
        // Moving the stored stop time back fakes time spent in the background; 31 minutes
        // subtracts 1,860,000,000 µs.
        TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp -= minutes * 60_000_000L;
        c.restart().resume();
        idle();
    }

    static int adData(String format, String event) {
        // Reads a lifetime count, so the format and the event must already have been logged.
        return TOSAdalytics.getInstance().adLTGeneralData.get(format).get(event);
    }

    // AdMob by default, APS registered, prefetch of the phone ids and a banner
    @Test
    public void adMobByDefaultPrefetchesAndStartsBanner() {
        launchWithAds();
        assertEquals("ADMOB", ads().mediator);
        assertEquals(1, n("AdMob", "initialize"));
        assertEquals(0, n("AppLovin", "initializeSdk"));
        assertTrue(logged("APS").contains("ad network DTBAdNetworkInfo{ADMOB}"));
        assertTrue(n("APS", "registered app key") > 0);
        for (String id : TOSUniques.allAMFullPhoneAdIds) {
            // Each phone id is loaded exactly once at launch and is cached.
            assertEquals(1, loads(id));
            assertNotNull(ads().amInterstitialForUnitId(id));
        }
        assertEquals(1, n("AdMob", "banner loadAd " + BANNER));
    }

    // ads_mediator APPLOVIN starts MAX; its interstitials load, show and load again
    @Test
    public void appLovinMediatorStartsMaxInterstitials() {
        FirebaseRemoteConfig.serverValues.put("ads_mediator", "APPLOVIN");
        launchWithAds();
        assertEquals("APPLOVIN", ads().mediator);
        assertEquals(1, n("AppLovin", "initializeSdk"));
        assertEquals(0, n("AdMob", "initialize"));
        assertTrue(logged("APS").contains("ad network DTBAdNetworkInfo{MAX}"));
        for (String id : TOSUniques.allALFullPhoneAdIds) assertTrue(ads().alInterstitialForUnitId(id).isReady());
        assertEquals(1, n("AppLovin", "banner loadAd " + TOSUniques.APPLOVIN_BANNER_ID));
        String won = TOSUniques.allALFullPhoneAdIds.get(2);
        ads().alInterstitialForUnitId(won).showAd();
        idle();
        assertTrue(ads().interstitialPresenting);
        // The show is broadcast and counted as a full-screen impression.
        assertTrue(messages().contains("onInterstitialShown"));
        assertEquals(1, adData("full", "imp"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ads().interstitialPresenting);
        assertTrue(messages().contains("onInterstitialDismissed"));
        // Two loads in all: the first at launch and the reload after dismissal.
        assertEquals(2, n("AppLovin", "interstitial loadAd " + won));
        idleFor(30.5);
        // After one 30.5 s banner refresh, the first MAX banner has been destroyed once.
        assertEquals(1, n("AppLovin", "banner destroy " + TOSUniques.APPLOVIN_BANNER_ID));
    }

    // nothing loads before a lifetime win
    @Test
    public void interstitialsWaitForTheAdGate() {
        launch();
        click(AlertDialog.BUTTON_POSITIVE);
        ads().prefetchAllInterstitials();
        ads().fetchAMInterstitial(WON);
        ads().fetchBanner(BANNER);
        idle();
        // With terms accepted but no win yet, the prefetch and direct fetch calls log nothing for
        // either format.
        assertEquals(0, n("AdMob", "interstitial"));
        assertEquals(0, n("AdMob", "banner"));
        winGame(90, 80, 500);
        ads().fetchAMInterstitial(WON);
        idle();
        // After the win, the same fetch call loads WON once.
        assertEquals(1, loads(WON));
    }

    // a shown AdMob interstitial is counted and broadcast; dismissed, it is fetched again
    @Test
    public void adMobInterstitialShownAndDismissed() {
        ActivityController<MainActivity> c = launchWithAds();
        SpecialsBridge.interstitialAdShow(ads().amInterstitialForUnitId(WON), c.get());
        idle();
        assertTrue(ads().interstitialPresenting);
        assertTrue(messages().contains("onInterstitialShown"));
        assertEquals(1, adData("full", "imp"));
        // The shown ad is removed from the cache until it is reloaded.
        assertNull(ads().amInterstitialForUnitId(WON));
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ads().interstitialPresenting);
        assertTrue(messages().contains("onInterstitialDismissed"));
        assertEquals(2, loads(WON));
        assertNotNull(ads().amInterstitialForUnitId(WON));
        // A normal interstitial does not count as an on-resume show.
        assertEquals(0, count("cOnResumeShown"));
        c.pause().stop();
        String saved = prefs().getString("TOSAdalytics-sSoleInstance-Object", "");
        // Stopping saves TOSAdalytics, so the lifetime counts appear in the JSON stored in prefs.
        assertTrue(saved, saved.contains("\"imp\":1") && saved.contains("\"req\":4"));
    }

    // a failed load is retried twice, 11 s apart, and not a third time
    @Test
    public void failedLoadRetriedTwice11sApart() {
        MobileAds.noFill = true;
        launchWithAds();
        assertEquals(1, loads(WON));
        // Trace: load 1 at launch, none by 10.9 s, load 2 at 11 s, load 3 at 22 s, and none in the
        // following 60 s.
        idleFor(10.9);
        assertEquals(1, loads(WON));
        idleFor(0.1);
        assertEquals(2, loads(WON));
        idleFor(11);
        assertEquals(3, loads(WON));
        idleFor(60);
        assertEquals(3, loads(WON));
        assertEquals(9, adData("full", "fail"));
    }

    // the same retry rule for MAX interstitials
    @Test
    public void maxFailedLoadRetriedTwice() {
        FirebaseRemoteConfig.serverValues.put("ads_mediator", "APPLOVIN");
        AppLovinSdk.noFill = true;
        launchWithAds();
        String won = TOSUniques.allALFullPhoneAdIds.get(2);
        // Two 11 s steps cover both retries, and 60 s more shows that no fourth load is made.
        idleFor(11);
        idleFor(11);
        idleFor(60);
        assertEquals(3, n("AppLovin", "interstitial loadAd " + won));
    }

    // AdMob interstitials loaded over an hour ago are fetched again (checks at most every 30 s)
    @Test
    @SuppressWarnings("unchecked")
    public void staleAdMobInterstitialFetchedAgain() throws Exception {
        launchWithAds();
        Map<String, Long> times = (Map<String, Long>) field(TOSAdHelper.class, "fullLoadTimes").get(ads());
        // WON is aged 3,601 s, past one hour; NEW is aged 3,599 s, just under it.
        times.put(WON, times.get(WON) - 3601_000_000L);
        times.put(NEW, times.get(NEW) - 3599_000_000L);
        // With false the call keeps to the 30 s check and reloads nothing; with true only WON, the
        // stale one, is loaded again.
        ads().refreshStaleAMInterstitialsSkipCheck(false);
        idle();
        assertEquals(1, loads(WON));
        ads().refreshStaleAMInterstitialsSkipCheck(true);
        idle();
        assertEquals(2, loads(WON));
        assertEquals(1, loads(NEW));
        assertEquals(1, loads(RESUME));
    }

    // back from the background in a new session, the ready on-resume interstitial shows
    @Test
    public void readyOnResumeInterstitialShowsOnReturn() {
        ActivityController<MainActivity> c = launchWithAds();
        // 31 minutes starts a new session, so the count becomes 2 and the on-resume unit shows
        // once.
        backAfter(c, 31);
        assertEquals(2, (int) TOSAnalytics.getInstance().cLTSeshCount);
        assertEquals(1, n("SafeDK", "interstitialAdShow " + RESUME));
        assertEquals(1, count("cOnResumeShown"));
        assertTrue(messages().contains("onInterstitialShown"));
    }

    // gates - more than one session, terms accepted, none showing, 10 minutes since the last
    @Test
    public void onResumeGates() throws Exception {
        ActivityController<MainActivity> c = launchWithAds();
        // Each of these returns is blocked by one gate in turn: 29 minutes is still the same
        // session, then terms are not accepted, then an interstitial is already presenting.
        backAfter(c, 29);
        TOSLegal.getInstance().cTermsAndPrivacyAccepted = false;
        backAfter(c, 31);
        TOSLegal.getInstance().cTermsAndPrivacyAccepted = true;
        ads().interstitialPresenting = true;
        backAfter(c, 31);
        ads().interstitialPresenting = false;
        assertEquals(0, n("SafeDK", "interstitialAdShow"));
        backAfter(c, 31);
        assertEquals(1, count("cOnResumeShown"));
        click(AlertDialog.BUTTON_POSITIVE);
        Field last = field(TOSAdHelper.class, "lastOnResumeImpTimestamp");
        // 599 s since the last on-resume impression is under the 10 minute gap, so nothing shows;
        // one more second makes 600 s and the ad shows.
        last.set(ads(), (Long) last.get(ads()) - 599_000_000L);
        backAfter(c, 31);
        assertEquals(1, count("cOnResumeShown"));
        last.set(ads(), (Long) last.get(ads()) - 1_000_000L);
        backAfter(c, 31);
        assertEquals(2, count("cOnResumeShown"));
    }

    // not ready on return -> fetched, shown on load only while active under 2.5 s
    @Test
    public void onResumeFetchedAndShownOnLoadWithin2_5s() throws Exception {
        ActivityController<MainActivity> c = launch();
        click(AlertDialog.BUTTON_POSITIVE);
        winGame(90, 80, 500);
        backAfter(c, 31);
        // The first return fetches RESUME, which was not loaded yet, and shows it when the load
        // completes.
        assertEquals(1, loads(RESUME));
        assertEquals(1, count("cOnResumeShown"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Field last = field(TOSAdHelper.class, "lastOnResumeImpTimestamp");
        last.set(ads(), (Long) last.get(ads()) - 600_000_000L);
        // Moving the start 2.5 s back makes the next load arrive too late to show, so the ad stays
        // cached and the count stays at one.
        TOSLifecycle.getInstance().cActivityOnStartTimestamp -= 2_500_000L;
        idle();
        assertEquals(2, loads(RESUME));
        assertEquals(1, count("cOnResumeShown"));
        assertNotNull(ads().amInterstitialForUnitId(RESUME));
    }

    // banner created and loaded broadcasts, refresh every 30.5 s, stopped on app stop
    @Test
    public void bannerRefreshesAndStopsInBackground() {
        ActivityController<MainActivity> c = launchWithAds();
        assertTrue(messages().contains("AdHelperBannerCreated"));
        assertTrue(messages().contains("AdHelperBannerLoaded"));
        assertTrue(ads().anyBannerLoadedInSession);
        // Each round idles 30.4 s and sees i loads, then 0.1 s more reaches the 30.5 s refresh.
        for (int i = 1; i <= 3; i++) {
            idleFor(30.4);
            assertEquals(i, n("AdMob", "banner loadAd"));
            idleFor(0.1);
        }
        // While stopped no refresh runs, so 120 s adds nothing and the count stays at 4;
        // restarting loads once more.
        c.stop();
        idleFor(120);
        assertEquals(4, n("AdMob", "banner loadAd"));
        c.restart();
        idle();
        assertEquals(5, n("AdMob", "banner loadAd"));
        assertEquals(4, n("AdMob", "banner destroyed " + BANNER));
    }

    // banner clicks counted at most once per 5 s
    @Test
    public void bannerClicksCountedOncePer5s() throws Exception {
        launchWithAds();
        AdListener l = (AdListener) field(AdView.class, "listener").get(ads().amBannerForUnitId(BANNER));
        l.onAdClicked();
        l.onAdClicked();
        Field tapped = field(TOSAdHelper.class, "lastBannerTappedAt");
        // Clicks within 5 s of the last counted tap are ignored: the immediate repeat and the tap
        // shifted by 4.9 s add nothing, while after a further 5.1 s shift the next tap counts.
        tapped.set(ads(), (Long) tapped.get(ads()) - 4_900_000L);
        l.onAdClicked();
        assertEquals(1, adData("banner", "click"));
        tapped.set(ads(), (Long) tapped.get(ads()) - 5_100_000L);
        l.onAdClicked();
        assertEquals(2, adData("banner", "click"));
    }

    // an AdMob paid event adds its micros as units and logs the impression; precision names
    @Test
    public void adMobPaidEventRevenue() throws Exception {
        // 1,250,000 micros becomes 1.25 in revenue units; sendAllAdalytics2Events is forced true
        // so that the sampled impression events are sent.
        MobileAds.revenueMicros = 1_250_000;
        TOSAdalytics.getInstance().sendAllAdalytics2Events = true;
        launchWithAds();
        assertEquals(0, new BigDecimal("1.25").compareTo(TOSAdalytics.getInstance().cLTImpLevRev));
        String e = events("cAdalytics2Imp").get(0);
        assertTrue(e, e.contains("cRevenue=1.25") && e.contains("cPrecision=admob_precise")
                && e.contains("cCurrency=USD") && e.contains("cNetworkAdUnitId=" + BANNER));
        OnPaidEventListener p = (OnPaidEventListener) field(AdView.class, "paidListener").get(ads().amBannerForUnitId(BANNER));
        // Per the asserts, precision type 0 maps to admob_unknown and the unlisted 9 maps to
        // admob_err.
        p.onPaidEvent(new AdValue(0, "EUR", 1));
        p.onPaidEvent(new AdValue(9, "EUR", 1));
        assertTrue(events("cAdalytics2Imp").get(1).contains("cPrecision=admob_unknown"));
        assertTrue(events("cAdalytics2Imp").get(2).contains("cPrecision=admob_err"));
    }

    // MAX revenue (admob network skipped, placement for applovin and amazon); Meta impressions
    @Test
    public void maxAndMetaRevenue() {
        FirebaseRemoteConfig.serverValues.put("ads_mediator", "APPLOVIN");
        AppLovinSdk.revenue = 0.5;
        TOSAdalytics.getInstance().sendAllAdalytics2Events = true;
        launchWithAds();
        assertTrue(events("cAdalytics2Imp").get(0).contains("cNetworkAdUnitId=" + TOSUniques.APPLOVIN_BANNER_ID));
        String won = TOSUniques.allALFullPhoneAdIds.get(2);
        // Three callbacks arrive for the won unit: the Google AdMob network gives no event,
        // AppLovin reports the MAX unit id, and amazon_marketplace reports its APS id.
        for (String net : new String[]{"Google AdMob", "AppLovin", "amazon_marketplace"}) {
            ads().onAdRevenuePaid(new MaxAd(won) {
                public String getNetworkName() { return net; }
                public String getNetworkPlacement() { return "zone"; }
            });
        }
        List<String> e = events("cAdalytics2Imp");
        assertEquals(3, e.size());
        assertTrue(e.get(1).contains("cNetworkAdUnitId=" + won));
        assertTrue(e.get(2).contains("cNetworkAdUnitId=" + TOSUniques.apsIdFromALId.get(won)));
        // 0.5 each from the banner and the two callbacks from networks other than AdMob makes 1.5.
        assertEquals(0, new BigDecimal("1.5").compareTo(TOSAdalytics.getInstance().cLTImpLevRev));
        var meta = AdSDKNotificationManager.listeners.get(0);
        Bundle b = new Bundle();
        // An impression without encrypted_cpm sends nothing and neither does a click; only the
        // impression carrying abc is sent.
        meta.onAdEvent("impression", b);
        b.putString("encrypted_cpm", "abc");
        meta.onAdEvent("click", b);
        meta.onAdEvent("impression", b);
        assertEquals(1, count("cFANILRDEvent"));
        assertTrue(events("cFANILRDEvent").get(0).contains("cEncryptedCPM=abc"));
    }
}
