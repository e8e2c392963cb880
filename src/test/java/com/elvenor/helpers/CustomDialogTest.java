/*
 * Tests a custom interstitial that AdMob mediation loads and that shows an app-made dialog built
 * from a parameter split on '|'. The fields, in the order used here, are title, message, button
 * count, positive label, negative label, action, target and keyword expression. serve registers a
 * parameter before launch, launchWithAds prefetches it, and show displays the loaded ad. The tests
 * then check the dialog, the started intent, the events and the AdMob log.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.elvenor.solitaireGP.MainActivity;
import com.google.android.gms.ads.MobileAds;
import com.safedk.android.internal.special.SpecialsBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CustomDialogTest extends AppTestBase {
    /**
     * Set from launchWithAds in each test, because show needs it.
     */
    MainActivity activity;

    // Phone interstitial units: 1 on-resume, 2 new game, 3 game won
    static String id(int n) {
        return "ca-app-pub-0000000000000000/100000000" + n;
    }

    static void serve(int n, String parameter) {
        // Maps the unit to the custom-event class and its server parameter, as mediation passes
        // them.
        MobileAds.customEvents.put(id(n), new String[]{"com.elvenor.helpers.TOSAdMobCustomInterstitial", parameter});
    }

    void show(int n) {
        // Shows the interstitial loaded for that unit; it is null if loading failed.
        SpecialsBridge.interstitialAdShow(TOSAdHelper.getInstance().amInterstitialForUnitId(id(n)), activity);
        idle();
    }

    static boolean adLog(int n, String what) {
        return logged("AdMob").stream().anyMatch(m -> m.startsWith("interstitial " + id(n) + " " + what));
    }

    // a matching two-button dialog through AdMob mediation; confirm goes to the store
    @Test
    public void customDialogShowsAndConfirmOpensStore() {
        // <app_name> is replaced by the app's label. The OR expression matches because
        // hasTOSSDK:YES holds, even though nope:YES does not.
        serve(3, "Rate <app_name>|Enjoying it?|2|Rate|Later|url|store|nope:YES OR hasTOSSDK:YES");
        activity = launchWithAds().get();
        show(3);
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("Rate Solitaire GP", shadowOf(d).getTitle().toString());
        assertEquals("Enjoying it?", shadowOf(d).getMessage().toString());
        assertEquals("Later", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(adLog(3, "onAdShowedFullScreenContent"));
        assertEquals(1, count("cCustDialogImp"));
        // A url action that is shown sets intDialogUrl to 1; force_url leaves it at 0, as tested
        // below.
        assertEquals(1, prefs().getInt("intDialogUrl", 0));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The store target opens this package's Play listing.
        assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), i.getDataString());
        assertEquals(1, count("cCustDialogClickPos"));
        assertTrue(adLog(3, "onAdDismissedFullScreenContent"));
    }

    // empty parameter 771, fewer than 8 fields 772, keywords not matching 773
    @Test
    public void badParametersFailToLoad() {
        serve(1, "");
        serve(2, "Hi|Msg|2|Yes|No|url");
        // The negated term makes the AND fail, so no keyword match and error 773.
        serve(3, "Hi|Msg|2|Yes|No|url|store|nope:YES OR hasTOSSDK:YES AND -hasTOSSDK:YES");
        launchWithAds();
        for (int n = 1; n <= 3; n++) {
            // Units 1, 2 and 3 fail with codes 771, 772 and 773.
            assertTrue(adLog(n, "onAdFailedToLoad LoadAdError{code=" + (770 + n)));
            assertNull(TOSAdHelper.getInstance().amInterstitialForUnitId(id(n)));
        }
        // Only one cCustDialogErrConfig is logged, although three units failed.
        assertEquals(1, count("cCustDialogErrConfig"));
    }

    // one-button force_url opens the URL on dismiss; blocker opens and closes without a dialog
    @Test
    public void forceUrlAndBlockerActions() {
        serve(2, "Update|New version|1|Ok|Go|force_url|https://example.com/new|hasTOSSDK:YES");
        serve(3, "|||||blocker||hasTOSSDK:YES");
        activity = launchWithAds().get();
        show(2);
        // A button count of 1 hides the positive button; the negative button, labelled Go, carries
        // the action.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        click(AlertDialog.BUTTON_NEGATIVE);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/new", i.getDataString());
        assertEquals(0, prefs().getInt("intDialogUrl", 0));

        // The number of shown dialogs is taken before, so the blocker is seen to add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        show(3);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(adLog(3, "onAdShowedFullScreenContent"));
        assertTrue(adLog(3, "onAdDismissedFullScreenContent"));
        // Both shows count as impressions, so there are two.
        assertEquals(2, count("cCustDialogImp"));
    }
}
