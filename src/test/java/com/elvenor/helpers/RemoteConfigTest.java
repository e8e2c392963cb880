/*
 * Checks TOSRemoteConfig against a FirebaseRemoteConfig whose server values and failure switch the
 * test sets. It checks which of cRemoteConfigLoadedFirst, cRemoteConfigLoadedNotFirst or
 * cRemoteConfigFailedToLoad each fetch logs, and when the completion broadcast goes out. It also
 * checks the guard that skips a fetch while another, started under 10 seconds earlier, is still
 * running.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class RemoteConfigTest extends AppTestBase {

    /**
     * Counts every broadcast the application has sent whose message extra names fetch-and-activate
     * completion.
     */
    static int completeBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("RemoteConfigFetchAndActivateComplete".equals(i.getStringExtra("message"))) n++;
        return n;
    }

    static int fetches() {
        int n = 0;
        for (String m : logged("FirebaseRemoteConfig")) if (m.startsWith("fetched ")) n++;
        return n;
    }

    // defaults, first load at launch, a later changed fetch is NotFirst
    @Test
    public void launchLoadsRemoteConfigFirstThenNotFirst() {
        // Set before launch, so the first fetch at launch already sees this value.
        FirebaseRemoteConfig.serverValues.put("promo", "on");
        launch();
        TOSRemoteConfig rc = TOSRemoteConfig.getInstance();
        // ads_mediator is never put in serverValues here, so ADMOB must come from the defaults.
        assertEquals("ADMOB", rc.mFirebaseRemoteConfig.getString("ads_mediator"));
        assertEquals("on", rc.mFirebaseRemoteConfig.getString("promo"));
        assertEquals(1, count("cRemoteConfigLoadedFirst"));
        assertTrue(prefs().getBoolean("RC_hasLoadedBefore", false));
        assertEquals(1, completeBroadcasts());

        // Fetching unchanged values logs no NotFirst event but still broadcasts completion.
        rc.fetchAndActivateServerValues();
        idle();
        assertEquals(0, count("cRemoteConfigLoadedNotFirst"));
        assertEquals(2, completeBroadcasts());

        FirebaseRemoteConfig.serverValues.put("promo", "off");
        rc.fetchAndActivateServerValues();
        idle();
        assertEquals(1, count("cRemoteConfigLoadedNotFirst"));
        assertEquals(1, count("cRemoteConfigLoadedFirst"));
        assertEquals("off", rc.mFirebaseRemoteConfig.getString("promo"));
    }

    // a failed fetch; a second call within 10 s of a running fetch is skipped, after 10 s it is not
    @Test
    public void failedFetchAndTenSecondGuard() throws Exception {
        FirebaseRemoteConfig.failFetch = true;
        FirebaseRemoteConfig.serverValues.put("promo", "on");
        launch();
        assertEquals(1, count("cRemoteConfigFailedToLoad"));
        // The failure's exception text is carried in the event's cDetails.
        assertTrue(events("cRemoteConfigFailedToLoad").get(0).contains("cDetails=java.lang.Exception: fetch failed"));
        assertEquals(0, count("cRemoteConfigLoadedFirst"));
        assertEquals(0, completeBroadcasts());

        FirebaseRemoteConfig.failFetch = false;
        TOSRemoteConfig rc = TOSRemoteConfig.getInstance();
        // There is no idle between these two calls, so the first fetch is still running and the
        // second is skipped.
        rc.fetchAndActivateServerValues();
        rc.fetchAndActivateServerValues();
        Field start = TOSRemoteConfig.class.getDeclaredField("latestFetchStartTimestamp");
        start.setAccessible(true);
        // Moves the start back 10,500,000 microseconds (10.5 s), past the guard, so the third call
        // runs. Only the first and third calls log "fetched ", giving 2.
        start.set(rc, (Long) start.get(rc) - 10_500_000L);
        rc.fetchAndActivateServerValues();
        idle();
        assertEquals(2, fetches());
        assertEquals(1, count("cRemoteConfigLoadedFirst"));
    }
}
