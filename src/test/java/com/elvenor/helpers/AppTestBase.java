/*
 * Launches MainActivity under Robolectric, drives dialogs and the paused main looper, writes the
 * game's prefs and reads analytics back from ShadowLog by tag. Most work is posted to the main
 * looper, so tests launch, act, idle and only then inspect the logged events. After each test the
 * helper singletons and the static switches on the ad and config classes are reset.
 */
package com.elvenor.helpers;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.amazon.device.ads.DTBAdRequest;
import com.applovin.sdk.AppLovinSdk;
import com.elvenor.solitaireGP.MainActivity;
import com.facebook.ads.AdSDKNotificationManager;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Starts the app as Android does (the manifest's TOSApplication, then MainActivity) and reads what
 * the stand-ins logged. The helpers are singletons that outlive a test, so each test ends by
 * clearing them: the next test's TOSApplication then starts a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Resets every static switch a test may set (no-fill, no-bid, revenue, custom events,
     * remote-config values and fetch failure, listeners) so none leaks into the next test.
     */
    @After
    public void clearInstall() throws Exception {
        clearSingletons();
        MobileAds.noFill = false;
        MobileAds.revenueMicros = 0;
        MobileAds.customEvents.clear();
        DTBAdRequest.noBid = false;
        AppLovinSdk.noFill = false;
        AppLovinSdk.revenue = 0;
        FirebaseRemoteConfig.serverValues = new HashMap<>();
        FirebaseRemoteConfig.failFetch = false;
        AdSDKNotificationManager.listeners.clear();
    }

    /**
     * Reflection reaches each class's sSoleInstance by name and sets it to null, so the next
     * getInstance builds a new object; a class without that field throws NoSuchFieldException and
     * fails the test.
     */
    static void clearSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{TOSLifecycle.class, TOSUniques.class, TOSLegal.class, TOSAnalytics.class,
                TOSAdalytics.class, TOSAdHelper.class, TOSRemoteConfig.class}) {
            Field f = c.getDeclaredField("sSoleInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    // A new process on the same storage: the helpers are created again from what was saved
    static void restartProcess() throws Exception {
        clearSingletons();
        // The prefs are left as they are, so the rebuilt helpers start from the saved state.
        TOSLifecycle.getInstance().mainApplicationOnCreate();
    }

    static ActivityController<MainActivity> launch() {
        // setup() runs create, start, post-create, resume and visible; idle then runs whatever
        // those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    // First launch with the terms accepted and one game won, so the ad gate is open
    static ActivityController<MainActivity> launchWithAds() {
        ActivityController<MainActivity> controller = launch();
        // This accepts the terms dialog that a first launch shows.
        click(AlertDialog.BUTTON_POSITIVE);
        winGame(90, 80, 500);
        // Mediator init is finished at once so ad prefetching starts inside the test.
        TOSAdHelper.getInstance().finishMediatorInitAndStartup();
        idle();
        return controller;
    }

    // The game's prefs for a won game, then the game's call
    static void winGame(int seconds, int moves, int score) {
        // commit rather than apply, so gameWon reads the new values straight away; win state 100
        // marks the game as won.
        prefs().edit().putInt("intWinState", 100).putInt("intTime", seconds).putInt("intMoveCount", moves)
                .putInt("intScore", score).commit();
        TOSUniques.getInstance().gameWon();
    }

    static void idle() {
        // Runs every task now due on the paused main looper; without it, posted work and callbacks
        // never happen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void clickItem(int index) {
        // Picks a list item by its index, as the dev-mode lists need.
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    static SharedPreferences prefs() {
        return TOSApplication.getSharedPrefs();
    }

    static SharedPreferences defaultPrefs() {
        // The default prefs hold the IABTCF consent strings, separate from the app's own prefs.
        return PreferenceManager.getDefaultSharedPreferences(TOSApplication.getAppContext());
    }

    // Messages the given stand-in logged, oldest first
    static List<String> logged(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.tag.equals(tag)) out.add(item.msg);
        return out;
    }

    // Analytics events logged to Firebase, with their parameters, e.g. "logEvent cGameWon cLTGamesWon=1 ..."
    static List<String> events(String name) {
        List<String> out = new ArrayList<>();
        for (String msg : logged("FirebaseAnalytics")) {
            // Matching the name alone or the name followed by a space stops "cGameWon" from also
            // matching "cGameWon1".
            if (msg.equals("logEvent " + name) || msg.startsWith("logEvent " + name + " ")) out.add(msg);
        }
        return out;
    }

    static int count(String eventName) {
        return events(eventName).size();
    }
}
