/*
 * Drives the legal dialog as a user would: open it, pick an item by index, type into its text box
 * and press buttons. It then checks the URL opened, the dialog title or message, the saved
 * TOSLegal JSON, the SDK privacy flags and the logged events. The device locale set by @Config
 * decides whether the Data item exists and whether it asks for a zip code. Data-request progress
 * is driven by pushing dataRequestedDate back between activity restarts.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.elvenor.helpers.TOSLegal.TOSDataRequestStatus.*;

import android.app.AlertDialog;
import android.widget.EditText;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerLib;
import com.elvenor.solitaireGP.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@Config(qualifiers = "en-rUS")
public class LegalTest extends AppTestBase {

    /**
     * Writes into the current dialog's view, which must be an EditText, then presses the positive
     * button to submit it.
     */
    static void enter(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /**
     * Takes the next queued started-activity intent, so each call consumes one intent and returns
     * its data URL.
     */
    static String nextUrl() {
        return shadowOf(TOSApplication.getActivityContext()).getNextStartedActivity().getDataString();
    }

    // Legal -> item (Data: then the US zip code check)
    static void legal(int item, String zip) {
        TOSLegal.getInstance().showLegalDialog();
        clickItem(item);
        if (zip != null) enter(zip);
    }

    static void startDaysLater(ActivityController<MainActivity> c, long days) {
        c.pause().stop();
        // dataRequestedDate counts in microseconds, so 7 days subtracts 7 × 86,400 × 1,000,000 =
        // 604,800,000,000. The restart that follows is the start on which the request is checked
        // again.
        TOSLegal.getInstance().dataRequestedDate -= days * 86400L * 1000000;
        c.restart();
    }

    // legal pages; a data request REQUESTING, REQUESTED, READY on a start over 7 days later
    @Test
    public void legalPagesAndDataRequestUntilReady() {
        ActivityController<MainActivity> c = launch();
        TOSLegal legal = TOSLegal.getInstance();
        legal(0, null);
        assertEquals(TOSLegal.legalURL("privacy"), nextUrl());
        legal(2, null);
        assertEquals(TOSLegal.legalURL("terms-of-use"), nextUrl());
        // On this en-US device item 1 is Data. 90210 is inside the accepted zip range, so Data's
        // options open, and item 0 leads to the Request My Data prompt.
        legal(1, "90210");
        clickItem(0);
        click(AlertDialog.BUTTON_POSITIVE);
        // A wrong confirmation word brings the same Request My Data prompt back, so the correct
        // phrase can be tried again.
        enter("RETRIEVE");
        assertEquals("Request My Data", title());
        enter("RETRIEVE DATA");
        // The saved JSON still reads REQUESTING while the live status is already REQUESTED, so the
        // state is expected to be saved before the status moves on.
        assertTrue(prefs().getString("TOSLegal-sSoleInstance-Object", "").contains("STATUS_REQUESTING"));
        assertTrue(logged("AppsFlyer").stream().anyMatch(m -> m.startsWith("logEvent cDataRequest {") && m.contains(legal.cDataRequestId)));
        assertEquals(TOS_DATA_REQUEST_STATUS_REQUESTED, legal.dataRequestStatus);
        // Exactly 7 days is not enough. One more day, 8 in total, makes Data show the READY
        // message ending in the request ID.
        startDaysLater(c, 7);
        assertEquals(TOS_DATA_REQUEST_STATUS_REQUESTED, legal.dataRequestStatus);
        startDaysLater(c, 1);
        legal(1, "90210");
        clickItem(0);
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("ID " + legal.cDataRequestId));
    }

    // GDPR device: Data without zip, consent status, delete (a wrong code asks again) archives history
    @Config(qualifiers = "de-rDE")
    @Test
    public void gdprDataDeleteArchivesHistory() {
        launch();
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_NEGATIVE);
        // Plays one game so there is history for the delete to remove and archive.
        GameStatsTest.game(100, 90, 99, 0, false, 0);
        TOSUniques u = TOSUniques.getInstance();
        // On a GDPR device Data opens without a zip prompt, and its item 2 shows the consent
        // status.
        legal(1, null);
        clickItem(2);
        assertEquals("Consent granted: no", shadowOf(dialog()).getMessage().toString());
        legal(1, null);
        clickItem(1);
        click(AlertDialog.BUTTON_POSITIVE);
        // A wrong phrase reopens Delete My Data and leaves the one game in place.
        enter("DATA LOST");
        assertEquals("Delete My Data", title());
        assertEquals(1, u.dbGetGamesPlayedAllTime(0, -1));
        // The right phrase moves game history into game_history_archive and ends on a Force Close
        // App prompt.
        enter("DATA WILL BE LOST");
        assertEquals("Force Close App", title());
        assertEquals(0, u.dbGetGamesPlayedAllTime(0, -1));
        assertEquals(1, u.dbQueryDBForInt("SELECT COUNT(*) FROM game_history_archive", -1));
        assertFalse(TOSLegal.getInstance().retryDeleteDataRequest);
    }

    // only California zips (90000-96199) open Data; do-not-sell on and off across the SDKs
    @Test
    public void zipCodeRangeAndDoNotSell() {
        launch();
        // Rejected in turn: one below and one above the range, four digits, six digits, and letter
        // O in place of zeros. 96199 and 90000 are the range ends and both open Data.
        for (String zip : new String[]{"89999", "96200", "9021", "902100", "9O21O"}) {
            legal(1, zip);
            assertEquals(zip, "No Options", title());
        }
        legal(1, "96199");
        assertEquals("Data", title());
        for (boolean on : new boolean[]{true, false}) {
            legal(1, "90000");
            clickItem(2);
            // Clearing the log first makes the FirebaseAnalytics check see only this click's
            // calls.
            ShadowLog.clear();
            click(on ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            assertEquals(on, TOSLegal.getInstance().doNotSell);
            assertEquals(on, AppLovinPrivacySettings.doNotSell);
            // The AppsFlyer filter is "all" when do-not-sell is on and empty when it is off, and
            // allow_personalized_ads is always the opposite boolean.
            assertEquals(on ? "all" : "", AppsFlyerLib.getInstance().sharingFilter[0]);
            assertTrue(logged("FirebaseAnalytics").contains("setUserProperty allow_personalized_ads=" + !on));
            assertTrue(prefs().getString("TOSLegal-sSoleInstance-Object", "").contains("\"doNotSell\":" + on));
        }
    }

    // without the Data item (not US, BR or GDPR) the later items still open the right page
    @Config(qualifiers = "en-rAU")
    @Test
    public void withoutDataItemIndexesShift() {
        launch();
        // Without a Data item the list holds 3 items, so index 1 is the terms page that index 2
        // opens on US devices.
        legal(1, null);
        assertEquals(TOSLegal.legalURL("terms-of-use"), nextUrl());
        assertEquals(3, shadowOf(dialog()).getItems().length);
    }
}
