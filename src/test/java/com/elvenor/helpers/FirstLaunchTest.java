/*
 * Runs a fresh-install launch and checks that each first-session event fires once, that the id and
 * install time are set, that GDPR does not apply under the default locale, and that the terms
 * dialog shows, with its flag saved as JSON when the activity stops.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;

import com.elvenor.solitaireGP.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class FirstLaunchTest extends AppTestBase {

    // first launch from the app's start, then the app's stop (the README's start command)
    @Test
    public void firstLaunchStartsSessionOneAndShowsTheTerms() {
        // Set before launch so the flag is in place when the helpers start.
        prefs().edit().putBoolean("isDevModeEnabled", true).commit(); // the helpers' own log shows too
        ActivityController<MainActivity> app = launch();
        for (String e : new String[]{"cDailyOpen", "cSessionStart", "cColdLaunch", "cFirstOpen", "cUsage0Seconds"}) {
            assertEquals(e, 1, count(e));
        }
        assertTrue(events("cSessionStart").get(0).contains("cLTSeshCount=1"));
        assertTrue(TOSLifecycle.getInstance().isFirstLaunch);
        assertNotNull(TOSAnalytics.getInstance().tosId);
        assertNotNull(TOSAnalytics.getInstance().installTimestamp);
        assertEquals("NO", TOSLegal.getInstance().cGDPRAppliesString);
        assertTrue(dialog().isShowing());
        assertTrue(TOSLegal.getInstance().cTermsAndPrivacyNoticeShown);
        app.pause().stop();
        // Stopping the activity saves TOSLegal as JSON under this key, so the flag survives a
        // restart.
        assertTrue(prefs().getString("TOSLegal-sSoleInstance-Object", "").contains("\"cTermsAndPrivacyNoticeShown\":true"));
    }
}
