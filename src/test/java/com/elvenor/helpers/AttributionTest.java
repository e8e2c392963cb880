/*
 * Tests how AppsFlyer conversion data reaches the prefs, Firebase user properties and events, for
 * organic, non-organic and failed cases. The data arrives either from the SDK after one second of
 * looper time or through TOSLifecycle's listener methods called directly. Reporting is checked to
 * happen only once, even after a new process.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class AttributionTest extends AppTestBase {

    static void appsFlyerAnswers() {
        // Advances the main looper clock by one second so delayed tasks run, the conversion
        // callback among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // AppsFlyer delivers Organic data after start; reported once across launches
    @Test
    public void organicAttributionStoredAndReportedOnce() throws Exception {
        launch();
        // Nothing is reported yet, because the data only comes after looper time passes.
        assertEquals(0, count("cAFAttributionData"));
        appsFlyerAnswers();
        assertEquals("Organic", prefs().getString("AF_Attr-mediaSource", null));
        assertTrue(logged("FirebaseAnalytics").contains("setUserProperty AF_MEDIA_SOURCE=Organic"));
        // An organic install has no campaign, so the property gets tos_null, limitStrToNChar's
        // value for null.
        assertTrue(logged("FirebaseAnalytics").contains("setUserProperty AF_CAMPAIGN=tos_null"));
        assertEquals(1, count("cAFAttributionData"));
        assertTrue(events("cAFAttributionData").get(0).contains("cAFIsFirstLaunch=1"));
        assertEquals(1, count("cAppsFlyerLoadedAttrData"));

        // The storage is kept, so the saved state holds both events at one on the second launch.
        restartProcess();
        launch();
        appsFlyerAnswers();
        assertEquals(1, count("cAFAttributionData"));
        assertEquals(1, count("cAppsFlyerLoadedAttrData"));
    }

    // non-organic data as AppsFlyer hands it to the listener
    @Test
    public void nonOrganicAttributionStored() {
        launch();
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "googleadwords_int");
        data.put("campaign", "Solitaire GP Campaign");
        data.put("af_siteid", "site7");
        data.put("af_sub1", "s1");
        data.put("is_first_launch", true);
        // The listener is called directly with the map the SDK would pass, so no waiting is
        // needed.
        TOSLifecycle.getInstance().onConversionDataSuccess(data);
        assertEquals("googleadwords_int", prefs().getString("AF_Attr-mediaSource", null));
        assertEquals("Solitaire GP Campaign", prefs().getString("AF_Attr-campaign", null));
        assertEquals("site7", prefs().getString("AF_Attr-siteId", null));
        assertEquals("s1", prefs().getString("AF_Attr-sub1", null));
        // The campaign user property differs from the stored name, while the event below carries
        // the name in full.
        assertTrue(logged("FirebaseAnalytics").contains("setUserProperty AF_CAMPAIGN=2 C"));
        assertTrue(logged("FirebaseAnalytics").contains("setUserProperty AF_MEDIA_SOURCE=googleadwords_int"));
        assertEquals(1, count("cAFAttributionData"));
        String e = events("cAFAttributionData").get(0);
        assertTrue(e.contains("cAFCampaign=Solitaire GP Campaign") && e.contains("cAFMediaSource=googleadwords_int"));
    }

    // failed conversion data reported; not after the load time was logged
    // (a second failure is not reported again)
    @Test
    public void conversionDataFailureReported() throws Exception {
        launch();
        // Two failures in a row; only the first is reported, with its message.
        TOSLifecycle.getInstance().onConversionDataFail("timeout");
        TOSLifecycle.getInstance().onConversionDataFail("again");
        assertEquals(1, count("cAppsFlyerLoadedAttrDataFail"));
        assertTrue(events("cAppsFlyerLoadedAttrDataFail").get(0).contains("errorMessage=timeout"));
    }
}
