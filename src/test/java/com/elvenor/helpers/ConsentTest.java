/*
 * Tests GDPR consent on a device in Germany, where it applies. It covers the UMP form that follows
 * the terms, the IABTCF strings in the default prefs, the npa and rdp extras on AdMob requests,
 * and the allow_personalized_ads property. The purpose rules are tested by writing IABTCF strings
 * directly.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The German locale and region put the device where GDPR applies, so cGDPRAppliesString is YES
 * below.
 */
@Config(qualifiers = "de-rDE")
public class ConsentTest extends AppTestBase {

    // Wins a game (the ad gate) and prefetches: the AdMob requests made, with their extras
    static List<String> adRequests() {
        // The log is cleared first so only the requests from this call are read.
        ShadowLog.clear();
        // Win state 100 wins a game, which opens the ad gate before the prefetch.
        GameStatsTest.game(100, 90, 99, 0, false, 0);
        TOSAdHelper.getInstance().finishMediatorInitAndStartup();
        idle();
        List<String> out = new ArrayList<>();
        for (String m : logged("AdMob")) if (m.contains(" load, ") || m.contains("loadAd ")) out.add(m);
        assertFalse(out.isEmpty());
        return out;
    }

    static String adsProperty() {
        TOSLegal.getInstance().setFirebaseAllowAdsPersonalization();
        List<String> l = logged("FirebaseAnalytics");
        // The last Firebase line is the property the call above just set.
        return l.get(l.size() - 1);
    }

    // EEA device: UMP form after the terms, answer stored as IABTCF keys, ads personalised
    @Test
    public void eeaConsentGrantedThroughUmpForm() {
        launch();
        TOSLegal legal = TOSLegal.getInstance();
        assertEquals("YES", legal.cGDPRAppliesString);
        assertFalse(logged("UMP").contains("consent form shown"));
        // The first positive answer accepts the terms, and only then does the UMP form show; ads
        // stay blocked until the form is answered.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(logged("UMP").contains("consent form shown"));
        assertFalse(legal.gdprNotApplicableOrConsentGrantedForAds());
        // A positive answer on the form grants consent for all 11 purposes.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("11111111111", defaultPrefs().getString("IABTCF_PurposeConsents", null));
        assertTrue(legal.cGDPRResponseRecorded);
        // With consent granted, no request carries npa or rdp.
        for (String r : adRequests()) assertFalse(r, r.contains("npa") || r.contains("rdp"));
        assertEquals("setUserProperty allow_personalized_ads=true", adsProperty());
    }

    // no consent -> npa on each request; do-not-sell -> rdp; the property false for either
    @Test
    public void declinedConsentAndDoNotSellLimitAds() {
        launch();
        click(AlertDialog.BUTTON_POSITIVE);
        // A negative answer on the form declines, so every purpose is 0.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("00000000000", defaultPrefs().getString("IABTCF_PurposeConsents", null));
        for (String r : adRequests()) assertTrue(r, r.contains("npa=1") && !r.contains("rdp"));
        assertEquals("setUserProperty allow_personalized_ads=false", adsProperty());
        // Once consent is back, only doNotSell limits ads, so the requests carry rdp and not npa.
        defaultPrefs().edit().putString("IABTCF_PurposeConsents", "11111111111").commit();
        TOSLegal.getInstance().doNotSell = true;
        for (String r : adRequests()) assertTrue(r, r.contains("rdp=1") && !r.contains("npa"));
        assertEquals("setUserProperty allow_personalized_ads=false", adsProperty());
    }

    // a purpose counts by consent OR legitimate interest; ads need 1 and 4, analytics 1
    @Test
    public void purposeRules() {
        TOSLegal legal = TOSLegal.getInstance();
        // UNKNOWN counts as not cleared for analytics.
        legal.cGDPRAppliesString = "UNKNOWN";
        assertFalse(legal.gdprNotApplicableOrConsentGrantedForAttrAndAnalytics());
        legal.cGDPRAppliesString = "YES";
        // consents, legitimate interests, ads, analytics
        String[] cases = {"1001 0 11", "1 0001 11", "0 1001 11", "1000 0 01", "0001 0 00", "111 111 01"};
        for (String c : cases) {
            String[] v = c.split(" ");
            defaultPrefs().edit().putString("IABTCF_PurposeConsents", v[0])
                    .putString("IABTCF_PurposeLegitimateInterests", v[1]).commit();
            assertEquals(c, v[2].charAt(0) == '1', legal.gdprNotApplicableOrConsentGrantedForAds());
            assertEquals(c, v[2].charAt(1) == '1', legal.gdprNotApplicableOrConsentGrantedForAttrAndAnalytics());
        }
    }
}
