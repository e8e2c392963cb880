/*
 * Checks analytics end to end through a launched app: how many parameters an event carries and
 * which common ones, once-only events, user properties, session time across stop and restart,
 * state read back after a new process, and the TOSUtilities helpers. Events are read back from
 * what the Firebase and AppsFlyer classes logged. Each test starts as a fresh install because the
 * base class clears the singletons after it.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.provider.Settings;

import com.elvenor.solitaireGP.MainActivity;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AnalyticsTest extends AppTestBase {

    // events carry the common parameters within Firebase's 25, once-only events send once, ids are user properties
    @Test
    public void eventsCarryTheCommonParametersAndIds() {
        // Each ad impression reports 1,250,000 micros of revenue, so impression events are
        // produced for the parameter count below.
        MobileAds.revenueMicros = 1_250_000;
        // Set before launch so cAdalytics2Imp is sent for impressions; the loop below needs at
        // least two of them.
        TOSAdalytics.getInstance().sendAllAdalytics2Events = true;
        ActivityController<MainActivity> app = launchWithAds();
        // This is the second win, since launchWithAds already won one, which is why cLTGamesWon=2
        // is expected below.
        winGame(60, 70, 400);
        // 1801 seconds is one second past 30 minutes; after it the next start counts as a second
        // session, as cLTSeshCount=2 below shows.
        SessionTest.backAfter(app, 1801);
        for (String name : new String[]{"cSessionStart", "cGameWon", "cAdalytics2Imp"}) {
            assertTrue(name, events(name).size() >= 2);
            // A logged event reads "logEvent <name> k=v ...", so the token count less those two
            // words is the number of parameters, which must stay at 25 or fewer.
            for (String e : events(name)) assertTrue(e, e.split(" ").length - 2 <= 25);
        }
        TOSAnalytics a = TOSAnalytics.getInstance();
        a.sendEvent("cColdLaunch");
        // Index 1 is taken because the launch already logged one cColdLaunch; this is the one just
        // sent.
        String event = events("cColdLaunch").get(1);
        // The spaces on both sides stop a longer value that only starts with the id from matching.
        assertTrue(event, event.contains(" TOS_ID=" + a.tosId + " "));
        assertTrue(event, event.contains(" cLTGamesWon=2 "));
        assertTrue(event, event.contains(" cLTSeshCount=2 "));
        a.sendEventOnce("cUsage0Seconds");
        // The first launch already sent cUsage0Seconds once, so this second call adds nothing and
        // the count stays at 1.
        assertEquals(1, count("cUsage0Seconds"));
        assertTrue(logged("FirebaseAnalytics").contains("setUserProperty TOS_GROUP=" + a.tosGroup));
        assertTrue(logged("FirebaseAnalytics").contains("setUserProperty TOS_ID=" + a.tosId));
        Map<String, Object> params = new HashMap<>();
        params.put("cDealPositions", "deck");
        // sendAfEvent goes to AppsFlyer rather than Firebase, and the log shows the parameters in
        // Map.toString form.
        a.sendAfEvent("cWinningDealPositions", params);
        assertTrue(logged("AppsFlyer").contains("logEvent cWinningDealPositions {cDealPositions=deck}"));
    }

    // Seconds count while the main activity is started; a new session moves them into the lifetime
    @Test
    public void sessionTimeCountsWhileTheActivityIsStarted() {
        ActivityController<MainActivity> app = launch();
        TOSAnalytics a = TOSAnalytics.getInstance();
        // Timestamps are in microseconds: moving the start back by 90,000,000 makes the session 90
        // seconds old without waiting.
        TOSLifecycle.getInstance().cActivityOnStartTimestamp -= 90000000L;
        assertEquals(90L, (long) a.cCurrentSeshTime());
        // Stopping keeps the current time at 90 and adds it to the lifetime total, which also
        // reads 90.
        app.pause().stop();
        assertEquals(90L, (long) a.cCurrentSeshTime());
        assertEquals(90L, (long) a.cLTSeshTime());
        // The stop is made to look 1801 seconds old, past the 30-minute gap, so the restart begins
        // a new session: current time resets to 0 and lifetime stays at 90.
        a.latestMainActivityOnStopTimestamp -= 1801 * 1000000L;
        app.restart().resume();
        idle();
        assertEquals(0L, (long) a.cCurrentSeshTime());
        assertEquals(90L, (long) a.cLTSeshTime());
    }

    // State survives a restart of the app: a new process reads the saved JSON
    @Test
    public void savedStateIsReadBackOnTheNextStart() throws Exception {
        ActivityController<MainActivity> app = launch();
        String tosId = TOSAnalytics.getInstance().tosId;
        // Destroying the activity first lets the state be saved before the process is rebuilt.
        app.pause().stop().destroy();
        restartProcess();
        launch();
        assertFalse(TOSLifecycle.getInstance().isFirstLaunch);
        assertEquals(tosId, TOSAnalytics.getInstance().tosId);
        // The relaunch comes right after the stop, inside the session gap, so there is still one
        // session and one cSessionStart; cColdLaunch counts each process start and reaches 2.
        assertEquals(1, (int) TOSAnalytics.getInstance().cLTSeshCount);
        assertEquals(1, count("cSessionStart"));
        assertEquals(2, count("cColdLaunch"));
    }

    // utility calls
    @Test
    public void utilityCalls() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", TOSUtilities.getMD5("hello"));
        Settings.Secure.putString(TOSApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // getAndroidIDMD5 hashes the stored ANDROID_ID, so it equals getMD5 of the value just
        // written.
        assertEquals(TOSUtilities.getMD5("a1b2c3"), TOSUtilities.getAndroidIDMD5());
        assertEquals("{\"a\":1}", TOSUtilities.jsonStringFromDict(Collections.singletonMap("a", (Object) 1)));
        // A null map gives an error JSON holding err_msg instead of throwing.
        assertTrue(TOSUtilities.jsonStringFromDict(null).contains("err_msg"));
        assertEquals(Collections.singletonMap("b", "a"), TOSUtilities.invertStringMap(Collections.singletonMap("a", "b")));
        // t is in microseconds, and 86400000000 is one day of them.
        long t = 1700000000000000L;
        assertEquals(0, TOSUtilities.calendarDayDiff(t, t));
        assertEquals(1, TOSUtilities.calendarDayDiff(t, t + 86400000000L));
        // The result is negative when the second time is earlier.
        assertEquals(-2, TOSUtilities.calendarDayDiff(t, t - 2 * 86400000000L));
        // Across the spring-forward day, where a 24-hour step from 23:30 skips that day
        TimeZone zone = TimeZone.getDefault();
        // Calendar days follow the default zone, so New York is set here and the old zone is
        // restored in finally, keeping other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 2026-03-07 23:30 EST, 03-08 10:00 EDT, 03-09 00:30 EDT
            long lateOnSaturday = 1772944200000000L, sundayMorning = 1772978400000000L, earlyMonday = 1773030600000000L;
            // The two times are fewer than 24 hours apart, yet they still fall on adjacent
            // calendar days, so the result is 1; the reverse order below gives -1.
            assertEquals(1, TOSUtilities.calendarDayDiff(lateOnSaturday, sundayMorning));
            assertEquals(-1, TOSUtilities.calendarDayDiff(earlyMonday, sundayMorning));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("abc", TOSUtilities.limitStrToNChar("abcdef", 3));
        assertEquals("ab", TOSUtilities.limitStrToNChar("ab", 3));
        // A null string becomes the literal "tos_null", the same value seen as AF_CAMPAIGN for
        // organic installs.
        assertEquals("tos_null", TOSUtilities.limitStrToNChar(null, 3));
        Map<String, Object> map = new HashMap<>();
        map.put("i", 3);
        map.put("d", new BigDecimal("1.5"));
        map.put("s", "x");
        // Integers come back as longs and BigDecimal as a double; strings stay strings.
        Bundle bundle = TOSUtilities.analyticsMapToBundle(map);
        assertEquals(3L, bundle.getLong("i"));
        assertEquals(1.5, bundle.getDouble("d"), 0);
        assertEquals("x", bundle.getString("s"));
        // The result is 16 characters drawn only from ASCII digits and letters.
        assertTrue(TOSUtilities.randomStringWithLength(16).matches("[0-9A-Za-z]{16}"));
    }
}
