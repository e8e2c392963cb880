/*
 * Exercises TOSAnalytics session tracking through ActivityController stops and restarts, shifting
 * its saved microsecond timestamps back instead of waiting, and counts the events logged. It also
 * covers usage-milestone events driven by lifetimeSecondsActiveBank as the main Looper advances.
 * It covers the migration of helper JSON saved without alreadyHadFirstSession into the TOS
 * singletons. It also covers the terms dialog that holds back ad SDK start-up across returns and a
 * process restart.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.elvenor.solitaireGP.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

public class SessionTest extends AppTestBase {

    /**
     * Stops the activity and makes the last stop look secondsAway earlier by subtracting seconds ×
     * 1,000,000 microseconds. It then restarts and drains the main Looper so posted session work
     * runs.
     */
    static void backAfter(ActivityController<MainActivity> app, long secondsAway) {
        app.pause().stop();
        TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp -= secondsAway * 1000000L;
        app.restart().resume();
        idle();
    }

    // the app stop saves the state; back within 30 minutes is the same session, after more a new one
    @Test
    public void returnAfterThirtyMinutesStartsANewSession() {
        ActivityController<MainActivity> app = launch();
        // A plain stop and restart with no time shift; the stop alone already saves the timestamp
        // into the JSON.
        app.pause().stop();
        assertTrue(prefs().getString("Analytics-sSoleInstance-Object", "").contains("latestMainActivityOnStopTimestamp"));
        app.restart().resume();
        idle();
        // 1800 s is exactly 30 minutes and is still the same session. 1801 s starts the second
        // session, while cDailyOpen stays at 1.
        backAfter(app, 1800);
        assertEquals(1, count("cSessionStart"));
        backAfter(app, 1801);
        assertEquals(2, count("cSessionStart"));
        assertEquals(2, (int) TOSAnalytics.getInstance().cLTSeshCount);
        assertEquals(1, count("cDailyOpen"));
        // The Activity recreated in the same process after more than 30 minutes: one new session
        app.pause().stop().destroy();
        TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp -= 1801 * 1000000L;
        launch();
        assertEquals(3, count("cSessionStart"));
        assertEquals(3, (int) TOSAnalytics.getInstance().cLTSeshCount);
    }

    // return and daily-open events follow the gap since the previous session's start
    @Test
    public void returnEventsFollowTheGapAndTheCalendarDay() {
        ActivityController<MainActivity> app = launch();
        // 86401 s puts the previous session start one day and one second back. The return then
        // counts for cReturned24 but not cReturned48 and adds a second active day.
        TOSAnalytics.getInstance().previousSeshStartTimestamp -= 86401 * 1000000L;
        backAfter(app, 1801);
        assertEquals(1, count("cReturned24"));
        assertEquals(0, count("cReturned48"));
        assertEquals(2, count("cDailyOpen"));
        assertEquals(1, count("cDailyOpenTodayAndYest"));
        assertEquals(2, (int) TOSAnalytics.getInstance().cDaysActive);
    }

    // each cUsageNSeconds fires once, when the lifetime seconds pass its mark
    @Test
    public void usageEventsFireOnceAsLifetimeSecondsPassTheirMarks() {
        launch();
        // With the bank at 25, one second of main Looper time passes the 10 and 20 marks together
        // but not 30.
        TOSAnalytics.getInstance().lifetimeSecondsActiveBank = java.math.BigDecimal.valueOf(25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, count("cUsage10Seconds"));
        assertEquals(1, count("cUsage20Seconds"));
        assertEquals(0, count("cUsage30Seconds"));
        // Raising the bank to 31 fires only the 30 mark; 20 does not fire again.
        TOSAnalytics.getInstance().lifetimeSecondsActiveBank = java.math.BigDecimal.valueOf(31);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, count("cUsage20Seconds"));
        assertEquals(1, count("cUsage30Seconds"));
    }

    // a start with pre-SDK helper JSON and no alreadyHadFirstSession migrates it
    @Test
    public void preSdkStateIsMigratedIntoTheHelpers() throws Exception {
        // Starts from empty singletons and from prefs holding only the old helper JSON and tos_id,
        // then runs the application's onCreate directly.
        clearSingletons();
        String analytics = "{\"tosGroup\":4,\"cLTSeshCount\":7,\"cLTGamesWon\":12,\"installDate\":1000000,"
                + "\"lifetimeSecondsActive\":321.5,\"adLTGeneralData\":{\"full\":{\"imp\":3}},\"cLTImpLevRev\":1.25}";
        prefs().edit().clear().putString("Analytics-sSoleInstance-Object", analytics).putString("tos_id", "OLDID")
                .putString("TOSLegal-sSoleInstance-Object", "{\"dataRequestStatus\":\"TOS_DATA_REQUEST_STATUS_REQUESTED\","
                        + "\"cTermsAndPrivacyAccepted\":true,\"doNotSell\":true}").commit();
        TOSLifecycle.getInstance().mainApplicationOnCreate();
        assertFalse(TOSLifecycle.getInstance().isFirstLaunch);
        // The raw old JSON is kept under its own key. Its fields are split among TOSAnalytics,
        // TOSUniques, TOSAdalytics and TOSLegal, and tos_id is read into tosId.
        assertEquals(analytics, prefs().getString("preTosSdkAnalytics-sSoleInstance-Object", ""));
        TOSAnalytics a = TOSAnalytics.getInstance();
        assertEquals("OLDID", a.tosId);
        assertEquals(4, (int) a.tosGroup);
        assertEquals(7, (int) a.cLTSeshCount);
        // compareTo is used because BigDecimal.equals also compares scale, so 321.5 and 321.50
        // would differ.
        assertEquals(0, a.lifetimeSecondsActiveBank.compareTo(new java.math.BigDecimal("321.5")));
        assertEquals(12, (int) TOSUniques.getInstance().cLTGamesWon);
        assertEquals(3, (int) TOSAdalytics.getInstance().adLTGeneralData.get("full").get("imp"));
        assertEquals(0, TOSAdalytics.getInstance().cLTImpLevRev.compareTo(new java.math.BigDecimal("1.25")));
        assertEquals(TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTED, TOSLegal.getInstance().dataRequestStatus);
        assertTrue(TOSLegal.getInstance().doNotSell);
        // The first launch after migration counts session 8 from the old 7 and logs exactly one
        // cFirstOpen. AdMob initializes with no prompt, since the migrated
        // cTermsAndPrivacyAccepted is true.
        launch();
        assertEquals(8, (int) a.cLTSeshCount);
        assertEquals(0, count("cFirstOpen") - 1);
        assertTrue(logged("AdMob").contains("initialize"));
    }

    // the terms dialog shows once, also after a return; accepting saves them and starts the ad SDKs once
    @Test
    public void acceptingTheTermsStartsTheAdSdksOnce() throws Exception {
        ActivityController<MainActivity> app = launch();
        // After a won game and a return, the terms dialog is the only one showing, and AdMob is
        // not yet initialized.
        winGame(90, 80, 500);
        app.pause().stop();
        app.restart().resume();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertFalse(logged("AdMob").contains("initialize"));
        // Accepting saves the flag and a date, logs one event, picks ADMOB and loads the on-resume
        // interstitial.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getString("TOSLegal-sSoleInstance-Object", "").contains("\"cTermsAndPrivacyAccepted\":true"));
        assertNotNull(TOSLegal.getInstance().cTermsAndPrivacyAcceptedDate);
        assertEquals(1, count("cTermsAndPrivacyAccepted"));
        assertEquals("ADMOB", TOSAdHelper.getInstance().mediator);
        assertNotNull(TOSAdHelper.getInstance().amInterstitialForUnitId(TOSUniques.ADMOB_FULL_ONRESUME));
        // Another return does not initialize AdMob a second time.
        app.pause().stop();
        app.restart().resume();
        idle();
        assertEquals(1, Collections.frequency(logged("AdMob"), "initialize"));
        app.pause().stop().destroy();
        restartProcess();
        // The reset clears the latest-dialog record, so a null afterwards proves this launch
        // showed no terms dialog. The new process still initializes AdMob once more, for two in
        // the log.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, Collections.frequency(logged("AdMob"), "initialize"));
    }
}
