/*
 * Drives the developer dialogs by item index and checks each effect: debug logs, the id display,
 * group overrides, a test crash, the property dump, the ad gate, the GDPR override and the
 * mediation debugger. It also covers the support-message dialog and the store and web intents.
 * pick opens a dialog and clicks the given indexes in order; a second index chooses from the list
 * the first one opens.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.elvenor.solitaireGP.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DevToolsTest extends AppTestBase {

    static void pick(boolean pub, int... items) {
        // pub chooses the shorter public list instead of the full one.
        if (pub) TOSUtilities.showPublicDevModeDialog();
        else TOSUtilities.showDevModeDialog();
        for (int i : items) clickItem(i);
    }

    // The text the latest dialog shows in its view, else its title
    static String shown() {
        Object v = shadowOf(dialog()).getView();
        // Info dialogs show a TextView; others only have a title.
        return v instanceof TextView ? ((TextView) v).getText().toString() : shadowOf(dialog()).getTitle().toString();
    }

    // each item of the full dev mode dialog
    @Test
    public void devModeDialogItems() throws Exception {
        launch();
        TOSAnalytics a = TOSAnalytics.getInstance();
        // Item 7 turns debug logs on and item 8 turns them off.
        pick(false, 7);
        assertTrue(Common.SHOW_DEBUG_LOGS());
        pick(false, 8);
        assertFalse(Common.SHOW_DEBUG_LOGS());
        pick(false, 9);
        assertTrue(shown().contains("TOS_ID: " + a.tosId));
        // Items 10, 11 and 12 open value lists, and the second index is the value taken: group 3,
        // sub 4, subsub 10.
        pick(false, 10, 3);
        pick(false, 11, 4);
        pick(false, 12, 10);
        assertArrayEquals(new Integer[]{3, 4, 10}, new Integer[]{a.tosGroup, a.tosGroupSub, a.tosGroupSubSub});
        // Item 13 throws "Test Crash" out of the click, and assertThrows catches it.
        assertEquals("Test Crash", assertThrows(RuntimeException.class, () -> pick(false, 13)).getMessage());
        pick(false, 14);
        assertTrue(logged("DEVELOPER").stream().anyMatch(m -> m.startsWith("Property Dump TOSLegal: ")));
        pick(false, 15);
        // Item 15 satisfies the ad gate without a win.
        assertTrue(TOSUniques.getInstance().adGateSatisfied());
        pick(false, 16);
        assertTrue(shown().contains("cGDPRAppliesString: NO"));
        pick(false, 18);
        assertEquals("AppLovin Mediation Debugger", shown());
        // The third choice of item 17's list sets UNKNOWN now; after a restart it reads YES and
        // UMP is asked with debugGeography=1, so the choice is kept across processes.
        pick(false, 17, 3);
        assertEquals("UNKNOWN", TOSLegal.getInstance().cGDPRAppliesString);
        // Robolectric has no ANDROID_ID, a device has one (without it getAndroidIDMD5 throws)
        Settings.Secure.putString(TOSApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        restartProcess();
        assertEquals("YES", TOSLegal.getInstance().cGDPRAppliesString);
        launch();
        assertTrue(logged("UMP").contains("requestConsentInfoUpdate underAge=false debugGeography=1"));
    }

    // the public dialog's shorter list: the same indexes do other things
    @Test
    public void publicDevModeDialogItems() {
        launch();
        TOSAnalytics a = TOSAnalytics.getInstance();
        pick(true, 7);
        assertTrue(shown().contains("TOS_ID: " + a.tosId));
        // The public list moves the group items to 8, 9 and 10; their second index is still the
        // value.
        pick(true, 8, 1);
        pick(true, 9, 2);
        pick(true, 10, 5);
        assertArrayEquals(new Integer[]{1, 2, 5}, new Integer[]{a.tosGroup, a.tosGroupSub, a.tosGroupSubSub});
        pick(true, 11);
        assertTrue(shown().startsWith("cDeviceGeoForConsent: US"));
        pick(true, 12);
        assertEquals("AppLovin Mediation Debugger", shown());
    }

    // the typed support message is sent as cSupportMessage, at most 100 characters
    @Test
    public void supportMessageSent() {
        launch();
        TOSUtilities.showRequestSupportDialog();
        // The text is 132 characters long, so only its first 100 should be sent.
        String text = "Cards stuck " + "x".repeat(120);
        ((TextView) shadowOf(dialog()).getView()).setText(text);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count("cSupportMessage"));
        assertTrue(events("cSupportMessage").get(0).contains(" cMessage=" + text.substring(0, 100) + " "));
    }

    // store listing and web pages open as view intents
    @Test
    public void storeAndWebPagesOpen() {
        ActivityController<MainActivity> c = launch();
        TOSUtilities.goToThisAppsStoreListing();
        TOSUtilities.goToUrl("https://www.games-publisher.example/help");
        // Latest first
        for (String url : new String[]{"https://www.games-publisher.example/help",
                "http://play.google.com/store/apps/details?id=com.elvenor.solitaireGP"}) {
            Intent i = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // store call fails and reports cTakeToStorePageExc.
        shadowOf(c.get().getApplication()).checkActivities(true);
        TOSUtilities.goToThisAppsStoreListing();
        assertEquals(1, count("cTakeToStorePageExc"));
    }
}
