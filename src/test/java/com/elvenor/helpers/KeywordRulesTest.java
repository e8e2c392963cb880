/*
 * Feeds rule lists to TOSUtilities.remoteKeywordsApply and checks each verdict against the keyword
 * values the app holds after launch and after one dialog click. It then checks that malformed
 * input gives false and logs one cKeywordCheckException each time.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class KeywordRulesTest extends AppTestBase {

    /**
     * Wraps the varargs in a new ArrayList, so a call with no arguments passes an empty rule list,
     * which is expected to give false.
     */
    static boolean applies(String... rules) {
        return TOSUtilities.remoteKeywordsApply(new ArrayList<>(Arrays.asList(rules)));
    }

    // rules ORed, keywords ANDed, '-' negates, over the install's own keywords
    @Test
    public void rulesOredKeywordsAndedMinusNegates() {
        launch();
        assertTrue(applies("hasTOSSDK:YES"));
        // Keyword names match case-sensitively, so the lower-case spelling misses.
        assertFalse(applies("hastossdk:YES"));
        assertTrue(applies("cTermsAndPrivacyAccepted:NO AND hasTOSSDK:YES"));
        assertFalse(applies("hasTOSSDK:YES AND cTermsAndPrivacyAccepted:YES"));
        assertTrue(applies("nope:YES", "hasTOSSDK:YES"));
        assertFalse(applies("nope:YES", "other:YES"));
        assertTrue(applies("-nope:YES AND hasTOSSDK:YES"));
        // isOrganic is NO here, so -isOrganic:NO is false and makes the whole AND rule false.
        assertFalse(applies("hasTOSSDK:YES AND -isOrganic:NO"));
        assertFalse(applies());
        // The positive click turns cTermsAndPrivacyAccepted to YES, which the next check relies
        // on.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(applies("cTermsAndPrivacyAccepted:YES"));
        assertEquals(0, count("cKeywordCheckException"));
    }

    // an empty keyword or a broken stored value -> cKeywordCheckException and no match
    @Test
    public void emptyKeywordReportedAndFalse() {
        launch();
        // The double space leaves an empty keyword between the two ANDs. The exception it raises
        // makes the whole call false, even though the second rule alone would match.
        assertFalse(applies("hasTOSSDK:YES AND  AND TOSSDKv2.1.1Plus", "hasTOSSDK:YES"));
        assertEquals(1, count("cKeywordCheckException"));
        assertTrue(events("cKeywordCheckException").get(0).contains("cDetails=java.lang.StringIndexOutOfBoundsException"));
        prefs().edit().putString("RatePrepLastShownInVersionCode", "x").commit();
        assertFalse(applies("hasTOSSDK:YES"));
        assertEquals(2, count("cKeywordCheckException"));
    }
}
