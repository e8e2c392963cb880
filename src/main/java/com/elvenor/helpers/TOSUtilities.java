/*
 * Collects static helpers for the app. They open store pages and URLs through safedkStartActivity,
 * convert strings, JSON, maps and bundles for analytics, hash IDs, make random strings and count
 * calendar days between microsecond timestamps. Developer dialogs read and change fields on the
 * TOSAnalytics, TOSLegal and TOSUniques singletons. Every dialog is built on
 * TOSApplication.getActivityContext(), so each one depends on what that call returns when it is
 * opened. getKeywords turns install, version, session, ad, consent and preference state into exact
 * "name:value" strings. remoteKeywordsApply tests remote rule strings against that list.
 */
package com.elvenor.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.safedk.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Holds no per-instance state; every member is static, and the only field is the character table
 * used by randomStringWithLength.
 */
public class TOSUtilities {

    /**
     * Opens this package's store listing, picking the store scheme by the branch test below, and
     * handles a missing handler differently on each branch.
     */
    public static void goToThisAppsStoreListing() {
        // The test runs on a fixed package-name literal, not on getPackageName(), so the branch
        // taken does not change with the package the app is installed under.
        if("com.elvenor.solitaireGP".toLowerCase().contains("amz")) {
            Uri uri = Uri.parse("amzn://apps/android?p=" + TOSApplication.getActivityContext().getPackageName());
            Intent goToStore = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store activity out of the back stack once the user leaves it;
            // NEW_DOCUMENT with MULTIPLE_TASK starts it in a task of its own rather than on top of
            // the game.
            goToStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                safedkStartActivity(TOSApplication.getActivityContext(), goToStore);
            } catch (ActivityNotFoundException anfe) {
                // Falls back to the store's web page with a plain VIEW intent and no flags; if
                // nothing handles that either, the ActivityNotFoundException from this call is not
                // caught and reaches the caller.
                safedkStartActivity(TOSApplication.getActivityContext(), new Intent(Intent.ACTION_VIEW,  Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + TOSApplication.getActivityContext().getPackageName())));
            }
        } else {
            // The same package name goes into the details page address as the id parameter, so a
            // listing opens only for the package actually installed.
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + TOSApplication.getActivityContext().getPackageName());
            Intent goToStore = new Intent(Intent.ACTION_VIEW, uri);
            goToStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                safedkStartActivity(TOSApplication.getActivityContext(), goToStore);
            } catch (ActivityNotFoundException anfe) {
                // This branch has no web fallback; when no app handles the intent, the failure is
                // only recorded as an analytics event and nothing opens.
                TOSAnalytics.getInstance().sendEvent("cTakeToStorePageExc");
            }
        }
    }

    /**
     * Opens any URL with a VIEW intent; there is no catch here, so an address no installed app
     * handles throws ActivityNotFoundException to the caller.
     */
    public static void goToUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        safedkStartActivity(TOSApplication.getActivityContext(), intent);
    }

    public static String limitStrTo100(String rawString) {
        // Fixes the limit at 100 characters, the size used for analytics string parameters
        // elsewhere in this class.
        return limitStrToNChar(rawString, 100);
    }

    /**
     * Cuts a string to at most expectedLength characters, for example "abcdef" with 3 gives "abc"
     * and "ab" with 3 gives "ab" unchanged. A null input gives the marker "tos_null" instead of
     * null. expectedLength must not be negative, or substring throws.
     */
    public static String limitStrToNChar(String rawString, int expectedLength) {

        if(rawString == null) {
            return "tos_null";
        }

        if (rawString.length() > expectedLength) {
            return rawString.substring(0, Math.min(rawString.length(), expectedLength));
        } else {
            return rawString;
        }
    }

    /**
     * Serializes a map with a default Gson, so the caller always gets a string back: the map's
     * JSON, or a one-field err_msg object when the map is null or Gson throws.
     */
    public static String jsonStringFromDict(Map<String, Object> dataToSerialize) {

        if (dataToSerialize == null) {
            return "{\"err_msg\":\"" + "Data to serialize is nil." + "\"}";
        }

        Gson gson = new GsonBuilder().create();
        String jsonString;

        try {
            jsonString = gson.toJson(dataToSerialize);
        } catch (Exception e) {
            // The exception message is placed between the quotes as it is, without escaping.
            jsonString = "{\"err_msg\":\"" + e.getMessage() + "\"}";
        }

        return jsonString;
    }

    /**
     * Swaps keys and values into a new HashMap. When two keys share a value, the one iterated last
     * wins, e.g. {a:x, b:x} yields x mapped to a or b depending on the input map's order. A null
     * map throws.
     */
    public static Map<String, String> invertStringMap(Map<String, String> stringMap) {
        Map<String, String> invertedMap = new HashMap<>();

        for (Map.Entry<String, String> entry : stringMap.entrySet()) {
            invertedMap.put(entry.getValue(), entry.getKey());
        }

        return invertedMap;
    }

    // Timestamps are in microseconds.  Returns the number of calendar days (local time zone) from the first to the second timestamp.
    public static int calendarDayDiff(Long timestamp_1, Long timestamp_2) {
        // Starts at zero so two timestamps on the same local day return 0 without entering the
        // loop.
        int nCalendarDayDiffDays = 0;

        // Dividing by 1000 turns microseconds into the milliseconds Date expects; a null Long
        // argument throws when it is unboxed here.
        Date firstDate = new Date(timestamp_1/1000);
        Date secondDate = new Date(timestamp_2/1000);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Both formatted days and the Calendar below use the device's default time zone, so the
        // same two timestamps can give different counts on devices set to different zones.
        sdf.setTimeZone(TimeZone.getDefault());
        String stepDateString = sdf.format(firstDate);
        String observedDateString = sdf.format(secondDate);

        // Step the first date a day at a time until it reaches the second date's calendar day; bail out after 10000 days.
        Calendar stepCalendar = Calendar.getInstance();
        stepCalendar.setTime(firstDate);
        // Stops as soon as the stepped day's string equals the target day's. For example, the
        // first stamp on day 1 and the second on day 3 give two steps and return 2; swapped, they
        // return -2.
        while (!stepDateString.equals(observedDateString)) {
            // The check is on the size of the count, so it trips past 10000 days either way. The
            // result is then 0, the same as for two stamps on the same day, so callers cannot tell
            // the two apart.
            if (Math.abs(nCalendarDayDiffDays) > 10000) {
                // The count checked is the one before this step, so a gap of 10001 days still
                // returns 10001 and only 10002 days or more return 0.
                return 0;
            }

            // The sign follows the raw timestamps, not the days, so the result is negative when
            // the first timestamp is later.
            if (timestamp_1 < timestamp_2) {
                nCalendarDayDiffDays++;
            } else {
                nCalendarDayDiffDays--;
            }

            // Steps are local calendar days from the first timestamp, so a daylight-saving change
            // skips no day, and only the formatted local day is compared, so the count is calendar
            // days, not elapsed days. For example, 23:00 on one day and 01:00 on the next local day
            // give 1, though they are two hours apart.
            stepCalendar.add(Calendar.DAY_OF_MONTH, timestamp_1 < timestamp_2 ? 1 : -1);
            stepDateString = sdf.format(stepCalendar.getTime());
        }

        return nCalendarDayDiffDays;
    }

    /**
     * Copies an analytics map into a Bundle for Firebase logEvent, keeping numbers numeric so they
     * reach analytics as values rather than text. A null map throws.
     */
    public static Bundle analyticsMapToBundle(Map<String, Object> mapToConvert) {

        Bundle bundledMap = new Bundle();

        for (Map.Entry<String, Object> entry : mapToConvert.entrySet()) {
            String entryKey = entry.getKey();
            Object entryValue = entry.getValue();

            // Integer, Long, BigDecimal and Double are stored as numbers; anything else is stored as a String.

            if (entryValue instanceof Integer) {
                // Integer values are widened to long, so a reader of the Bundle must use getLong
                // for them, never getInt.
                bundledMap.putLong(entryKey, ((Integer) entryValue).longValue());
            } else if (entryValue instanceof Long) {
                bundledMap.putLong(entryKey, (Long) entryValue);
            } else if (entryValue instanceof BigDecimal) {
                // A BigDecimal becomes the nearest double, so values with more digits than a
                // double holds lose precision, e.g. very long decimal prices.
                bundledMap.putDouble(entryKey, ((BigDecimal) entryValue).doubleValue());
            } else if (entryValue instanceof Double) {
                bundledMap.putDouble(entryKey, (Double) entryValue);
            } else {
                // A null value passes the cast and is stored as a null String under its key.
                bundledMap.putString(entryKey, (String) entryValue);
            }
        }

        return bundledMap;
    }

    /**
     * Holds 62 characters, digits then upper then lower case letters; randomStringWithLength draws
     * from every position with equal chance.
     */
    protected static final String ALPHANUMERIC_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Builds a string of the given length from ALPHANUMERIC_CHARS with a fresh SecureRandom on
     * each call. Length 0 gives an empty string, and a negative length throws from the
     * StringBuilder constructor.
     */
    public static String randomStringWithLength (int length) {
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC_CHARS.charAt(rnd.nextInt(ALPHANUMERIC_CHARS.length())));
        }

        return sb.toString();
    }

    // Present dialog for all dev details and test/debugging options.
    public static void showDevModeDialog() {
        // Obtained once when the dialog opens and used later in the click handler; each change is
        // written with apply, which saves in the background.
        SharedPreferences.Editor editor = TOSApplication.getSharedPrefs().edit();

        // The app version and version code repeat those in showPublicDevModeDialog and getKeywords;
        // change them all together.
        String appVersion = "2.1";
        String appVersionCode = String.valueOf(19);
        String tosSDKVersion = TOSSDKConstants.TOS_SDK_VERSION;
        String osVersionCode = Build.VERSION.RELEASE;
        int androidVersionCode = Build.VERSION.SDK_INT;
        // Read once when the dialog opens, so the "Dev Mode:" row does not update until the dialog
        // is opened again.
        boolean isDevModeEnabled = TOSApplication.getSharedPrefs().getBoolean("isDevModeEnabled", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Dev Mode");
        // The click handler uses each row's position in this array, so adding, removing or
        // reordering a row means renumbering the switch cases below.
        CharSequence[] dialogInfo = {"App Version: " + appVersion, "App Version Code: " + appVersionCode, "OS Version: " + androidVersionCode, "OS Version Release: " + osVersionCode, "TOSSDK Version: " + tosSDKVersion, "Group/Sub/SubSub: " + TOSAnalytics.getInstance().tosGroup + "|" + TOSAnalytics.getInstance().tosGroupSub + "|" + TOSAnalytics.getInstance().tosGroupSubSub, "Dev Mode: " + isDevModeEnabled, "Enable Dev Mode", "Disable Dev Mode", "IDs", "Change Group", "Change Group Sub", "Change Group Sub Sub", "Crash", "Log Helper Properties", "Enable Ad Mode", "Consent/Privacy Info", "Consent Debug Geo", "AL Mediation Debugger", "Cancel"};

        builder.setItems(dialogInfo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            // Rows 0 to 6 only show values and row 19 is Cancel; none has a case, so tapping them
            // just closes the list.
            switch (which) {
                case 7:
                    editor.putBoolean("isDevModeEnabled", true);
                    editor.apply();
                    break;
                case 8:
                    editor.putBoolean("isDevModeEnabled", false);
                    editor.apply();
                    break;
                case 9:
                    showIDs();
                    break;
                case 10:
                    changeGroup();
                    break;
                case 11:
                    changeGroupSub();
                    break;
                case 12:
                    changeGroupSubSub();
                    break;
                case 13:
                    // Thrown from inside the click handler, so it is not caught here and stops the
                    // app on purpose for crash reporting tests.
                    throw new RuntimeException("Test Crash");
                case 14:
                    logHelperClassProperties();
                    break;
                case 15:
                    // Hands ad mode to TOSUniques; this class keeps no record that it was enabled.
                    TOSUniques.getInstance().enableAdMode();
                    break;
                case 16:
                    showConsentAndPrivacyInfo();
                    break;
                case 17:
                    setConsentDebugGeo();
                    break;
                case 18:
                    // Opens the ad SDK's own debugger screen on the current activity context.
                    AppLovinSdk.getInstance(TOSApplication.getActivityContext()).showMediationDebugger();
                    break;
            }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Sent right after the dialog is shown, whatever row is later picked or if it is
        // dismissed.
        TOSAnalytics.getInstance().sendEvent("cDevModeDialogShown");
    }

    // Present dialog for some dev details.
    public static void showPublicDevModeDialog() {
        SharedPreferences.Editor editor = TOSApplication.getSharedPrefs().edit();

        String appVersion = "2.1";
        String appVersionCode = String.valueOf(19);
        String tosSDKVersion = TOSSDKConstants.TOS_SDK_VERSION;
        String osVersionCode = Build.VERSION.RELEASE;
        int androidVersionCode = Build.VERSION.SDK_INT;
        boolean isDevModeEnabled = TOSApplication.getSharedPrefs().getBoolean("isDevModeEnabled", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Dev Mode");
        // This list leaves out the enable, disable, crash, property-log, ad-mode and geo rows, so
        // the same actions sit at lower positions than in showDevModeDialog.
        CharSequence[] dialogInfo = {"App Version: " + appVersion, "App Version Code: " + appVersionCode, "OS Version: " + androidVersionCode, "OS Version Release: " + osVersionCode, "TOSSDK Version: " + tosSDKVersion, "Group/Sub/SubSub: " + TOSAnalytics.getInstance().tosGroup + "|" + TOSAnalytics.getInstance().tosGroupSub + "|" + TOSAnalytics.getInstance().tosGroupSubSub, "Dev Mode: " + isDevModeEnabled, "IDs", "Change Group", "Change Group Sub", "Change Group Sub Sub", "Consent/Privacy Info", "AL Mediation Debugger", "Cancel"};

        builder.setItems(dialogInfo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            // Positions here are counted on this shorter array: 7 is IDs, 8 to 10 the group
            // changers, 11 consent info, 12 the ad debugger; 0 to 6 and 13 (Cancel) do nothing.
            switch (which) {
                case 7:
                    showIDs();
                    break;
                case 8:
                    changeGroup();
                    break;
                case 9:
                    changeGroupSub();
                    break;
                case 10:
                    changeGroupSubSub();
                    break;
                case 11:
                    showConsentAndPrivacyInfo();
                    break;
                case 12:
                    AppLovinSdk.getInstance(TOSApplication.getActivityContext()).showMediationDebugger();
                    break;
            }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Uses an event name distinct from the full dev dialog, so the two can be counted apart.
        TOSAnalytics.getInstance().sendEvent("cPublicDevModeDialogShown");
    }

    // Show IDs.
    public static void showIDs() {
        // Gathers three identifiers: the attribution SDK's UID, the TOS analytics ID, and the
        // device Android ID from getAndroidID.
        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(TOSApplication.getAppContext());
        TextView idTextView = new TextView(TOSApplication.getActivityContext());
        idTextView.setText("AF_ID: " + appsFlyerId + "\n" + "TOS_ID: " + TOSAnalytics.getInstance().tosId + "\n" + "Android ID: " + TOSUtilities.getAndroidID());
        // Selectable text lets a tester long-press and copy the IDs out of the dialog.
        idTextView.setTextIsSelectable(true);

        new AlertDialog.Builder(TOSApplication.getActivityContext())
                .setView(idTextView)
                .setTitle("IDs")
                .setCancelable(true) // Allows dismissing the dialog.
                .show();
    }

    // Change or Set Group.
    public static void changeGroup() {
        // Lists groups 1 to 10 under a row showing the current group, read once when the dialog
        // opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Change Group");
        String currentGroup = "Current Group: " + TOSAnalytics.getInstance().tosGroup;
        // Row positions are chosen so the position equals the group number, e.g. tapping row 4
        // sets group 4; row 0 and row 11 (Cancel) match no case.
        CharSequence[] dialogInfo = {currentGroup, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Cancel"};

        builder.setItems(dialogInfo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the in-memory field on TOSAnalytics is assigned; nothing in this method
                // saves it, and getKeywords reads this same field for its tosGroup keyword.
                switch (which) {
                    case 1:
                        TOSAnalytics.getInstance().tosGroup = 1;
                        break;
                    case 2:
                        TOSAnalytics.getInstance().tosGroup = 2;
                        break;
                    case 3:
                        TOSAnalytics.getInstance().tosGroup = 3;
                        break;
                    case 4:
                        TOSAnalytics.getInstance().tosGroup = 4;
                        break;
                    case 5:
                        TOSAnalytics.getInstance().tosGroup = 5;
                        break;
                    case 6:
                        TOSAnalytics.getInstance().tosGroup = 6;
                        break;
                    case 7:
                        TOSAnalytics.getInstance().tosGroup = 7;
                        break;
                    case 8:
                        TOSAnalytics.getInstance().tosGroup = 8;
                        break;
                    case 9:
                        TOSAnalytics.getInstance().tosGroup = 9;
                        break;
                    case 10:
                        TOSAnalytics.getInstance().tosGroup = 10;
                        break;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Change or Set Group Sub.
    public static void changeGroupSub() {
        // Works like changeGroup, but sets tosGroupSub; row position again equals the value
        // stored.
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Change Sub Group");
        String currentGroupSub = "Current Sub Group: " + TOSAnalytics.getInstance().tosGroupSub;
        CharSequence[] dialogInfo = {currentGroupSub, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Cancel"};

        builder.setItems(dialogInfo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 1:
                        TOSAnalytics.getInstance().tosGroupSub = 1;
                        break;
                    case 2:
                        TOSAnalytics.getInstance().tosGroupSub = 2;
                        break;
                    case 3:
                        TOSAnalytics.getInstance().tosGroupSub = 3;
                        break;
                    case 4:
                        TOSAnalytics.getInstance().tosGroupSub = 4;
                        break;
                    case 5:
                        TOSAnalytics.getInstance().tosGroupSub = 5;
                        break;
                    case 6:
                        TOSAnalytics.getInstance().tosGroupSub = 6;
                        break;
                    case 7:
                        TOSAnalytics.getInstance().tosGroupSub = 7;
                        break;
                    case 8:
                        TOSAnalytics.getInstance().tosGroupSub = 8;
                        break;
                    case 9:
                        TOSAnalytics.getInstance().tosGroupSub = 9;
                        break;
                    case 10:
                        TOSAnalytics.getInstance().tosGroupSub = 10;
                        break;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Change or Set Group Sub Sub.
    public static void changeGroupSubSub() {
        // Works like changeGroup, but sets tosGroupSubSub; row position again equals the value
        // stored.
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Change Sub Sub Group");
        String currentGroupSubSub = "Current Sub Sub Group: " + TOSAnalytics.getInstance().tosGroupSubSub;
        CharSequence[] dialogInfo = {currentGroupSubSub, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Cancel"};

        builder.setItems(dialogInfo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 1:
                        TOSAnalytics.getInstance().tosGroupSubSub = 1;
                        break;
                    case 2:
                        TOSAnalytics.getInstance().tosGroupSubSub = 2;
                        break;
                    case 3:
                        TOSAnalytics.getInstance().tosGroupSubSub = 3;
                        break;
                    case 4:
                        TOSAnalytics.getInstance().tosGroupSubSub = 4;
                        break;
                    case 5:
                        TOSAnalytics.getInstance().tosGroupSubSub = 5;
                        break;
                    case 6:
                        TOSAnalytics.getInstance().tosGroupSubSub = 6;
                        break;
                    case 7:
                        TOSAnalytics.getInstance().tosGroupSubSub = 7;
                        break;
                    case 8:
                        TOSAnalytics.getInstance().tosGroupSubSub = 8;
                        break;
                    case 9:
                        TOSAnalytics.getInstance().tosGroupSubSub = 9;
                        break;
                    case 10:
                        TOSAnalytics.getInstance().tosGroupSubSub = 10;
                        break;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void showConsentAndPrivacyInfo() {
        // Reads the default SharedPreferences, not TOSApplication.getSharedPrefs(), because the
        // IAB TCF standard keeps its IABTCF_ keys there.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TOSApplication.getAppContext());

        TextView complianceInfo = new TextView(TOSApplication.getActivityContext());

        // Missing TCF keys show as -1 for the integer and "tos_null" for the strings, so an absent
        // value is visible rather than blank.
        complianceInfo.setText("cDeviceGeoForConsent: " + TOSLegal.getInstance().cDeviceGeoForConsent + "\n" +
                "cGDPRAppliesString: " + TOSLegal.getInstance().cGDPRAppliesString + "\n" +
                "cGDPRResponseRecorded: " + TOSLegal.getInstance().cGDPRResponseRecorded + "\n" +
                "IABTCF_gdprApplies ID: " + prefs.getInt("IABTCF_gdprApplies", -1) + "\n" +
                "IABTCF_PurposeConsents: " + prefs.getString("IABTCF_PurposeConsents", "tos_null") + "\n" +
                "IABTCF_PurposeLegitimateInterests: " + prefs.getString("IABTCF_PurposeLegitimateInterests", "tos_null") + "\n" +
                "IABTCF_PublisherConsent: " + prefs.getString("IABTCF_PublisherConsent", "tos_null") + "\n" +
                "IABTCF_PublisherLegitimateInterests: " + prefs.getString("IABTCF_PublisherLegitimateInterests", "tos_null") + "\n" +
                "cTermsAndPrivacyNoticeShown: " + TOSLegal.getInstance().cTermsAndPrivacyNoticeShown + "\n" +
                "cTermsAndPrivacyAccepted: " + TOSLegal.getInstance().cTermsAndPrivacyAccepted + "\n" +
                "cLimitAdTrackingEnabled: " + TOSLegal.getInstance().cLimitAdTrackingEnabled + "\n" +
                "doNotSell: " + TOSLegal.getInstance().doNotSell);

        complianceInfo.setTextIsSelectable(true);

        new AlertDialog.Builder(TOSApplication.getActivityContext())
                .setView(complianceInfo)
                .setTitle("Consent and Privacy Info")
                .setCancelable(true) // Allows dismissing the dialog.
                .show();
    }

    /**
     * Lets a tester force the consent geography used by TOSLegal and clears the stored GDPR answer
     * so consent is asked again under the new setting.
     */
    public static void setConsentDebugGeo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Set Consent Debug Geo");
        // Maps the stored code to a label: -1 production, 0 disabled, 1 EEA, 2 not EEA; any other
        // number shows "Error".
        String currentGeoSetting = "Current Setting: " + (TOSLegal.getInstance().consentDebugGeo == -1 ? "Not Set (Production Mode)" : TOSLegal.getInstance().consentDebugGeo == 0 ? "DEBUG_GEOGRAPHY_DISABLED" : TOSLegal.getInstance().consentDebugGeo == 1 ? "DEBUG_GEOGRAPHY_EEA" : TOSLegal.getInstance().consentDebugGeo == 2 ? "DEBUG_GEOGRAPHY_NOT_EEA" : "Error");
        CharSequence[] dialogInfo = {currentGeoSetting, "Production Mode", "DEBUG_GEOGRAPHY_DISABLED", "DEBUG_GEOGRAPHY_EEA", "DEBUG_GEOGRAPHY_NOT_EEA", "Cancel"};

        builder.setItems(dialogInfo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 (the current-setting row) and 5 (Cancel) match no case and change nothing.
                switch (which) {
                    case 1:
                        TOSLegal.getInstance().consentDebugGeo = -1;
                        TOSLegal.getInstance().cDeviceGeoForConsent = "UNKNOWN";
                        break;
                    case 2:
                        // Unlike the other cases, this one leaves cDeviceGeoForConsent at whatever
                        // it was before.
                        TOSLegal.getInstance().consentDebugGeo = 0;
                        break;
                    case 3:
                        TOSLegal.getInstance().consentDebugGeo = 1;
                        TOSLegal.getInstance().cDeviceGeoForConsent = "DE";
                        break;
                    case 4:
                        TOSLegal.getInstance().consentDebugGeo = 2;
                        TOSLegal.getInstance().cDeviceGeoForConsent = "US";
                        break;
                    default:
                        // Returning here skips the reset below, so tapping the current-setting row
                        // or Cancel leaves the recorded consent untouched.
                        return;
                }

                // Any setting chosen resets the recorded GDPR applicability and consent response, then saves.
                TOSLegal.getInstance().cGDPRAppliesString = "UNKNOWN";
                TOSLegal.getInstance().cGDPRResponseRecorded = false;
                TOSLegal.getInstance().cGDPRResponseRecordedTimestamp = null;
                // Saved after all four fields are set, so the stored state never holds a new debug
                // geo with the old consent response.
                TOSLegal.getInstance().saveState();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reads the Android ID from secure settings each call; nothing is cached here.
     */
    public static String getAndroidID() {

        // Retrieve the ANDROID_ID.
        String androidId = Settings.Secure.getString(TOSApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // When debug logs are on, the raw ID is written to logcat under the DEVELOPER tag.
        if (Common.SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSUtilities - getAndroidID: " + androidId);
        }

        return androidId;
    }

    // Get the MD5 hash of ANDROID_ID.
    public static String getAndroidIDMD5() {

        // Hashes whatever getAndroidID returns, so the digest changes whenever that ID does.
        String md5 = getMD5(getAndroidID());

        if (Common.SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSUtilities - getAndroidIDMD5: " + md5);
        }

        return md5;
    }

    // Get MD5 hash of a string as lowercase hex.
    public static String getMD5(String stringToMD5) {

        // Returns 32 lowercase hex characters for any input, or null if MD5 or UTF-8 is
        // unavailable on the runtime. A null input string throws.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Encoding as UTF-8 first makes the digest match other platforms that hash the same
            // text as UTF-8.
            byte[] bytes = md.digest(stringToMD5.getBytes("UTF-8"));

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < bytes.length; i++) {
                // & binds tighter than |, so each byte becomes 0x100 to 0x1FF and always prints as
                // three hex digits; substring(1, 3) keeps the last two. For example byte 0x0A
                // gives "10a", kept as "0a", and byte -1 gives "1ff", kept as "ff".
                hexString.append(Integer.toHexString(0xFF & bytes[i] | 0x100).substring(1, 3));
            }

            String result = hexString.toString();

            if (Common.SHOW_DEBUG_LOGS()) {
                Log.d("DEVELOPER", "TOSUtilities - md5: " + result);
            }

            return result;
        } catch (NoSuchAlgorithmException e) {
            // Both failures are mapped to null, so callers cannot tell which one occurred.
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Collects up to 100 characters of free text and sends it as a cSupportMessage event to both
     * analytics backends; nothing else stores it.
     */
    public static void showRequestSupportDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Request Support");

        // Set up the input
        final EditText input = new EditText(TOSApplication.getActivityContext());
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // Limit the message to 100 chars
        InputFilter[] filterArray = input.getFilters();
        // The existing filters are copied into a larger array before the length filter is added,
        // so any filters the EditText already has keep working.
        InputFilter[] newFilterArray = new InputFilter[filterArray.length + 1];
        System.arraycopy(filterArray, 0, newFilterArray, 0, filterArray.length);
        newFilterArray[filterArray.length] = new InputFilter.LengthFilter(100);
        input.setFilters(newFilterArray);

        // This is real text, not a hint, so if the user taps Send without editing it, "Enter
        // Message" is what gets sent.
        input.setText("Enter Message");

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            // Sends the message as an analytics event
            public void onClick(DialogInterface dialog, int which) {
                String supportMessageText = input.getText().toString();

                Map<String, Object> eventParams = new HashMap<>();
                // The field already caps input at 100 characters; this call also maps a null to
                // "tos_null" through limitStrToNChar.
                eventParams.put("cMessage", TOSUtilities.limitStrTo100(supportMessageText));

                Map<String, Object> tosEventParams = TOSAnalytics.getInstance().TOSAnalyticsEventParams();
                Map<String, Object> tosUniqueParams = TOSUniques.getInstance().uniqueAdalytics2EventParams();

                // Add to inner map.
                eventParams.putAll(tosUniqueParams);
                // Added after the unique parameters, so on a key clash the TOSAnalytics value
                // wins; a "cMessage" key in either map would replace the typed message.
                eventParams.putAll(tosEventParams);

                // The same map feeds both sends: converted to a Bundle for Firebase and passed as
                // it is to sendAfEvent.
                FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).logEvent("cSupportMessage", TOSUtilities.analyticsMapToBundle(eventParams));
                TOSAnalytics.getInstance().sendAfEvent("cSupportMessage", eventParams);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancels the dialog
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; no event is sent.
                dialog.cancel();
            }
        });

        // show() on the builder creates and shows the dialog in one call.
        builder.show();
    }

    /**
     * Asks the system for this process's current importance and reports true only for
     * IMPORTANCE_FOREGROUND, so a visible but not focused state reads as false.
     */
    public static boolean appInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Writes pretty-printed JSON of each helper singleton to logcat with Log.d, not gated on
     * SHOW_DEBUG_LOGS, using TOSGsonExclusionStrategy to choose which fields are left out.
     */
    public static void logHelperClassProperties() {
        Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .setExclusionStrategies(new TOSGsonExclusionStrategy())
            .create();

        // Gson reads the object's fields, so derived values such as day counts do not appear; the
        // four computed TOSAnalytics values are logged separately below.
        Log.d("DEVELOPER", "Property Dump TOSLifecycle: \n" + gson.toJson(TOSLifecycle.getInstance()));

        Log.d("DEVELOPER", "Property Dump TOSUniques: \n" + gson.toJson(TOSUniques.getInstance()));
        Log.d("DEVELOPER", "Property Dump TOSAnalytics: \n" + gson.toJson(TOSAnalytics.getInstance()));

        Log.d("DEVELOPER", "Property Dump TOSAnalytics: cDaysSinceInstall " + TOSAnalytics.getInstance().cDaysSinceInstall());
        Log.d("DEVELOPER", "Property Dump TOSAnalytics: cDaysSincePreviousSesh " + TOSAnalytics.getInstance().cDaysSincePreviousSesh());
        Log.d("DEVELOPER", "Property Dump TOSAnalytics: cCurrentSeshTime " + TOSAnalytics.getInstance().cCurrentSeshTime());
        Log.d("DEVELOPER", "Property Dump TOSAnalytics: cLTSeshTime " + TOSAnalytics.getInstance().cLTSeshTime());

        Log.d("DEVELOPER", "Property Dump TOSLegal: \n" + gson.toJson(TOSLegal.getInstance()));

        Log.d("DEVELOPER", "Property Dump TOSAdalytics: \n" + gson.toJson(TOSAdalytics.getInstance()));
    }

    // Returns true if every keyword of at least one remote rule matches the local keywords.
    public static boolean remoteKeywordsApply(ArrayList<String> notifKeywords) {
        try {
            // Builds the full keyword list once per call; any exception from getKeywords is caught
            // below and the check returns false.
            ArrayList<String> localKeywords = getKeywords();

            if (Common.SHOW_DEBUG_LOGS()) {
                ArrayList<String> outputLimitedKeywords = new ArrayList<>();

                for (int i = 0; i < localKeywords.size(); i++) {
                    outputLimitedKeywords.add(localKeywords.get(i));

                    // Logs in chunks of 30 to keep each logcat line short; 65 keywords, for
                    // example, are logged as 30, 30 and then 5.
                    if (i == localKeywords.size()-1 || outputLimitedKeywords.size() == 30) {
                        Log.d("DEVELOPER", "TOSUtilities - remoteKeywordsApply(), local Keywords: " + outputLimitedKeywords);
                        outputLimitedKeywords.clear();
                    }
                }
            }

            // Starts false so an empty rule list returns false.
            boolean atLeastOneNotifKWRuleCanRun = false;

            for (String s : notifKeywords) {
                // Set true at the start of every rule and cleared on its first failing keyword, so
                // after the inner loop it tells whether this one rule passed.
                atLeastOneNotifKWRuleCanRun = true;

                // A rule is keywords joined by " AND "; a leading '-' means the keyword must be absent.
                ArrayList<String> rule = new ArrayList<>(Arrays.asList(TextUtils.split(s, Pattern.quote(" AND "))));

                // TextUtils.split returns an empty array for an empty string, so an empty rule has
                // no keyword to fail and counts as a match.
                for (String kw_instance : rule) {
                    // An empty keyword, as between two adjacent " AND " separators, makes
                    // charAt(0) throw and sends the whole check to the catch below.
                    boolean negateCondition = (kw_instance.charAt(0) == '-');

                    if (negateCondition) {
                        kw_instance = kw_instance.substring(1);
                    }

                    // Matching is exact string equality. For example, "isDevMode:YES AND
                    // -isOrganic:YES" passes only if the local list holds "isDevMode:YES" and does
                    // not hold "isOrganic:YES".
                    if ((negateCondition && localKeywords.contains(kw_instance)) || (!negateCondition && !localKeywords.contains(kw_instance))) {
                        atLeastOneNotifKWRuleCanRun = false;
                        break;
                    }
                }

                // Rules are ORed, so the first passing rule ends the search.
                if (atLeastOneNotifKWRuleCanRun) {
                    break;
                }
            }

            if (atLeastOneNotifKWRuleCanRun) {
                return true;
            }

            return false;
        } catch (Exception e) {
            // Any failure while building keywords or parsing rules is reported as
            // cKeywordCheckException with the first 100 characters of the exception, and the rule
            // is treated as not applying.
            Map<String, Object> eventParams = new HashMap<>();
            eventParams.put("cDetails", TOSUtilities.limitStrTo100(e.toString()));

            Map<String, Object> tosEventParams = TOSAnalytics.getInstance().TOSAnalyticsEventParams();
            Map<String, Object> tosUniqueParams = TOSUniques.getInstance().uniqueAdalytics2EventParams();

            // Add to inner map.
            eventParams.putAll(tosUniqueParams);
            eventParams.putAll(tosEventParams);

            FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).logEvent("cKeywordCheckException", TOSUtilities.analyticsMapToBundle(eventParams));
            TOSAnalytics.getInstance().sendAfEvent("cKeywordCheckException", eventParams);
            return false;
        }
    }

    /**
     * Builds "name:value" strings describing this install for remote rules. The version code 19
     * and app version "2.1" are written as literals here and in both dev dialogs, so they must be
     * changed together.
     */
    public static ArrayList<String> getKeywords() {

        // Keywords from TOSUniques come first; remoteKeywordsApply only checks membership, so
        // order matters only to the debug log chunks.
        ArrayList<String> localKeywords = new ArrayList<>();

        // Add all unique keywords to local keywords.
        localKeywords.addAll(TOSUniques.getInstance().getUniqueKeywords());


        // currentVersion
        SharedPreferences prefs = TOSApplication.getSharedPrefs();

        // Kept as a string so it can be joined into keywords and parsed back for the rating
        // comparisons below.
        String versionCode = "" + 19;

        localKeywords.add("appVersion:" + "2.1");

        localKeywords.add("versionCode:" + versionCode);
        for (int v = 1; v < 19 + 1; v++) { // One keyword per version code up to the current one.

            // Emits one flag per lower code, e.g. "versionCodeGreaterThan18:YES" and
            // "versionCodeGreaterThan19:NO", so a rule can ask for "newer than code N" by exact
            // match.
            localKeywords.add("versionCodeGreaterThan" + v + ":" + (19 > v? "YES" : "NO"));
        }

        // firstInstallVersionCode
        localKeywords.add("firstInstallVersionCode:" + TOSAnalytics.getInstance().firstInstallVersionCode);
        localKeywords.add("firstInstallVersion:" + TOSAnalytics.getInstance().firstInstallVersion);

        Context context = TOSApplication.getAppContext();
        PackageManager pm = context.getPackageManager();

        // Returns null when the installer is unknown, e.g. for sideloaded builds; the keyword then
        // reads "installer:tos_null".
        String installer = pm.getInstallerPackageName(TOSApplication.getAppContext().getPackageName());

        localKeywords.add("installer:" + (installer != null ? installer : "tos_null"));

        // DTI installer?
        boolean isDTIInstaller = false;

        // Matched case-insensitively anywhere in the installer package name, not as an exact name.
        if (installer != null && installer.toLowerCase().contains("dti")) {
            isDTIInstaller = true;
        }

        localKeywords.add("dtiInstaller:" + (isDTIInstaller ? "YES" : "NO"));


        // A fixed allow-list of installer package names; adding a store means adding its package
        // name here.
        ArrayList<String> legitimateInstallers = new ArrayList<>();
        legitimateInstallers.add("com.android.vending");
        legitimateInstallers.add("com.amazon.venezia");
        legitimateInstallers.add("com.sec.android.easymover");
        legitimateInstallers.add("com.vivo.appstore");
        legitimateInstallers.add("com.google.android.packageinstaller");

        // A null installer is not in the list, so it yields "legitInstaller:NO".
        localKeywords.add("legitInstaller:" + (legitimateInstallers.contains(installer) ? "YES" : "NO"));

        // OS version
        int osInt = Build.VERSION.SDK_INT;
        String osVersion = Build.VERSION.RELEASE;
        localKeywords.add("osVersion:" + osVersion);
        localKeywords.add("osVersionInt:" + osInt);

        // Emits flags for API levels 15 to 40; on API 33, for example,
        // "osVersionIntGreaterThan32:YES" and "osVersionIntGreaterThan33:NO". Levels above 40 set
        // every flag to YES.
        for (int n = 15; n <= 40; n++) {
            localKeywords.add("osVersionIntGreaterThan" + n + ":" + (osInt > n ? "YES" : "NO"));
        }

        // Rating prompt state, for the current version and for any version.
        String ratePrepLastShownInVersionCode = prefs.getString("RatePrepLastShownInVersionCode", "0");
        // These keys are stored as strings with default "0"; a value that is not a plain integer
        // makes parseInt below throw.
        String ratePrepLastClickedNoVersionCode = prefs.getString("RatePrepLastClickedNoVersionCode", "0");
        String systemRateLastRequestedInVersionCode = prefs.getString("SystemRateLastRequestedInVersionCode", "0");

        // The "0" default means a never-shown prompt reads NO; a stored code equal to or above 19
        // reads YES.
        if (Integer.parseInt(versionCode) > Integer.parseInt(ratePrepLastShownInVersionCode)) {
            localKeywords.add("ratePrepShownLatestVersion:NO");
        } else {
            localKeywords.add("ratePrepShownLatestVersion:YES");
        }

        if (Integer.parseInt(versionCode) > Integer.parseInt(ratePrepLastClickedNoVersionCode)) {
            localKeywords.add("ratePrepNoClickedLatestVersion:NO");
        } else {
            localKeywords.add("ratePrepNoClickedLatestVersion:YES");
        }

        if (Integer.parseInt(versionCode) > Integer.parseInt(systemRateLastRequestedInVersionCode)) {
            localKeywords.add("systemRateRequestedLatestVersion:NO");
        } else {
            localKeywords.add("systemRateRequestedLatestVersion:YES");
        }

        boolean ratePrepShownInAnyVersion = prefs.getBoolean("RatePrepShownInAnyVersion", false);
        // These three flags span all versions, unlike the per-version codes above, so a prompt
        // shown in any earlier version still reads YES.
        boolean ratePrepNoClickedInAnyVersion = prefs.getBoolean("RatePrepNoClickedInAnyVersion", false);
        boolean systemRateRequestedInAnyVersion = prefs.getBoolean("SystemRateLastRequestedInAnyVersion", false);

        localKeywords.add("ratePrepShownAnyVersion:" + (ratePrepShownInAnyVersion ? "YES" : "NO"));
        localKeywords.add("ratePrepNoClickedAnyVersion:" + (ratePrepNoClickedInAnyVersion ? "YES" : "NO"));
        localKeywords.add("systemRateRequestedAnyVersion:" + (systemRateRequestedInAnyVersion ? "YES" : "NO"));

        // Reads the same preference the dev dialog toggles, so remote rules can target devices in
        // dev mode.
        boolean isDevModeEnabled = prefs.getBoolean("isDevModeEnabled", false);
        localKeywords.add("isDevMode:" + (isDevModeEnabled ? "YES" : "NO"));

        // Locale.toString joins language and country, e.g. "en_US", while getISO3Language gives
        // the three-letter code, e.g. "eng".
        String language = "languageWithCountry:" + Locale.getDefault().toString();
        localKeywords.add(language);
        localKeywords.add("language:" + Locale.getDefault().getISO3Language());


                // Comes from a Common constant, not a preference, so it is fixed for the build.
                localKeywords.add("isDeveloper:" + (Common.IS_DEVELOPER ? "YES" : "NO"));

                // AF attribution keywords
                String afMediaSource = prefs.getString("AF_Attr-mediaSource", "not_set");
                // Defaults to "not_set" until attribution data is stored; isOrganic is YES only
                // for the exact value "Organic".
                localKeywords.add("afMediaSource:" + afMediaSource);
                localKeywords.add("isOrganic:" + (afMediaSource.equals("Organic") ? "YES" : "NO"));
                localKeywords.add("afCampaign:" + prefs.getString("AF_Attr-campaign", "not_set"));
                localKeywords.add("afSiteId:" + prefs.getString("AF_Attr-siteId", "not_set"));

                // Group info
                localKeywords.add("tosGroup:" + TOSAnalytics.getInstance().tosGroup);
                // Reads the same fields the change-group dialogs assign, so a dialog change shows
                // up in the next keyword build.
                localKeywords.add("tosGroupSub:" + TOSAnalytics.getInstance().tosGroupSub);
                localKeywords.add("tosGroupSubSub:" + TOSAnalytics.getInstance().tosGroupSubSub);

                // Analytics keywords
                localKeywords.add("cDaysSinceInstall:" + TOSAnalytics.getInstance().cDaysSinceInstall());

                // Every threshold uses strict greater-than; on the install day, for example, the
                // count 0 gives GreaterThan0:NO.
                localKeywords.add("cDaysSinceInstallGreaterThan0:" + (TOSAnalytics.getInstance().cDaysSinceInstall() > 0 ? "YES" : "NO"));
                localKeywords.add("cDaysSinceInstallGreaterThan1:" + (TOSAnalytics.getInstance().cDaysSinceInstall() > 1 ? "YES" : "NO"));
                localKeywords.add("cDaysSinceInstallGreaterThan2:" + (TOSAnalytics.getInstance().cDaysSinceInstall() > 2 ? "YES" : "NO"));
                localKeywords.add("cDaysSinceInstallGreaterThan7:" + (TOSAnalytics.getInstance().cDaysSinceInstall() > 7 ? "YES" : "NO"));
                localKeywords.add("cDaysSinceInstallGreaterThan14:" + (TOSAnalytics.getInstance().cDaysSinceInstall() > 14 ? "YES" : "NO"));
                localKeywords.add("cDaysSinceInstallGreaterThan30:" + (TOSAnalytics.getInstance().cDaysSinceInstall() > 30 ? "YES" : "NO"));
                localKeywords.add("cDaysSinceInstallGreaterThan60:" + (TOSAnalytics.getInstance().cDaysSinceInstall() > 60 ? "YES" : "NO"));
                localKeywords.add("cDaysSinceInstallGreaterThan180:" + (TOSAnalytics.getInstance().cDaysSinceInstall() > 180 ? "YES" : "NO"));
                localKeywords.add("cDaysSinceInstallGreaterThan365:" + (TOSAnalytics.getInstance().cDaysSinceInstall() > 365 ? "YES" : "NO"));

                // The same fixed threshold set is used as for days since install.
                localKeywords.add("cDaysSincePreviousSesh:" + TOSAnalytics.getInstance().cDaysSincePreviousSesh());

                localKeywords.add("cDaysSincePreviousSeshGreaterThan0:" + (TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 0 ? "YES" : "NO"));
                localKeywords.add("cDaysSincePreviousSeshGreaterThan1:" + (TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 1 ? "YES" : "NO"));
                localKeywords.add("cDaysSincePreviousSeshGreaterThan2:" + (TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 2 ? "YES" : "NO"));
                localKeywords.add("cDaysSincePreviousSeshGreaterThan7:" + (TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 7 ? "YES" : "NO"));
                localKeywords.add("cDaysSincePreviousSeshGreaterThan14:" + (TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 14 ? "YES" : "NO"));
                localKeywords.add("cDaysSincePreviousSeshGreaterThan30:" + (TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 30 ? "YES" : "NO"));
                localKeywords.add("cDaysSincePreviousSeshGreaterThan60:" + (TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 60 ? "YES" : "NO"));
                localKeywords.add("cDaysSincePreviousSeshGreaterThan180:" + (TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 180 ? "YES" : "NO"));
                localKeywords.add("cDaysSincePreviousSeshGreaterThan365:" + (TOSAnalytics.getInstance().cDaysSincePreviousSesh() > 365 ? "YES" : "NO"));

                // Lifetime session count
                localKeywords.add("cLTSeshCount:" + TOSAnalytics.getInstance().cLTSeshCount);
                // A count of exactly 1 gives GreaterThan1:NO, so the first session can be told
                // apart from later ones.
                localKeywords.add("cLTSeshCountGreaterThan1:" + (TOSAnalytics.getInstance().cLTSeshCount > 1 ? "YES" : "NO"));
                localKeywords.add("cLTSeshCountGreaterThan3:" + (TOSAnalytics.getInstance().cLTSeshCount > 3 ? "YES" : "NO"));
                localKeywords.add("cLTSeshCountGreaterThan5:" + (TOSAnalytics.getInstance().cLTSeshCount > 5 ? "YES" : "NO"));
                localKeywords.add("cLTSeshCountGreaterThan10:" + (TOSAnalytics.getInstance().cLTSeshCount > 10 ? "YES" : "NO"));

                // Session Times
                localKeywords.add("cCurrentSeshTimeGreaterThan30:" + (TOSAnalytics.getInstance().cCurrentSeshTime() > 30 ? "YES" : "NO"));
                // Thresholds are in seconds, 30 s to one hour, assuming cCurrentSeshTime reports
                // seconds as the labels do.
                localKeywords.add("cCurrentSeshTimeGreaterThan60:" + (TOSAnalytics.getInstance().cCurrentSeshTime() > 60 ? "YES" : "NO"));
                localKeywords.add("cCurrentSeshTimeGreaterThan120:" + (TOSAnalytics.getInstance().cCurrentSeshTime() > 120 ? "YES" : "NO"));
                localKeywords.add("cCurrentSeshTimeGreaterThan300:" + (TOSAnalytics.getInstance().cCurrentSeshTime() > 300 ? "YES" : "NO"));
                localKeywords.add("cCurrentSeshTimeGreaterThan600:" + (TOSAnalytics.getInstance().cCurrentSeshTime() > 600 ? "YES" : "NO"));
                localKeywords.add("cCurrentSeshTimeGreaterThan1800:" + (TOSAnalytics.getInstance().cCurrentSeshTime() > 1800 ? "YES" : "NO"));
                localKeywords.add("cCurrentSeshTimeGreaterThan3600:" + (TOSAnalytics.getInstance().cCurrentSeshTime() > 3600 ? "YES" : "NO"));

                // Lifetime thresholds reach to 21600 (six hours) and 86400 (one day).
                localKeywords.add("cLTSeshTimeGreaterThan30:" + (TOSAnalytics.getInstance().cLTSeshTime() > 30 ? "YES" : "NO"));
                localKeywords.add("cLTSeshTimeGreaterThan60:" + (TOSAnalytics.getInstance().cLTSeshTime() > 60 ? "YES" : "NO"));
                localKeywords.add("cLTSeshTimeGreaterThan300:" + (TOSAnalytics.getInstance().cLTSeshTime() > 300 ? "YES" : "NO"));
                localKeywords.add("cLTSeshTimeGreaterThan600:" + (TOSAnalytics.getInstance().cLTSeshTime() > 600 ? "YES" : "NO"));
                localKeywords.add("cLTSeshTimeGreaterThan1800:" + (TOSAnalytics.getInstance().cLTSeshTime() > 1800 ? "YES" : "NO"));
                localKeywords.add("cLTSeshTimeGreaterThan3600:" + (TOSAnalytics.getInstance().cLTSeshTime() > 3600 ? "YES" : "NO"));
                localKeywords.add("cLTSeshTimeGreaterThan21600:" + (TOSAnalytics.getInstance().cLTSeshTime() > 21600 ? "YES" : "NO"));
                localKeywords.add("cLTSeshTimeGreaterThan86400:" + (TOSAnalytics.getInstance().cLTSeshTime() > 86400 ? "YES" : "NO"));

            // Active days
            localKeywords.add("cDaysActive:" + TOSAnalytics.getInstance().cDaysActive);
            // Thresholds 0, 1, 3, 7, 30, 90 and 365 days, again by strict greater-than.
            localKeywords.add("cDaysActiveGreaterThan0:" + (TOSAnalytics.getInstance().cDaysActive > 0 ? "YES" : "NO"));
            localKeywords.add("cDaysActiveGreaterThan1:" + (TOSAnalytics.getInstance().cDaysActive > 1 ? "YES" : "NO"));
            localKeywords.add("cDaysActiveGreaterThan3:" + (TOSAnalytics.getInstance().cDaysActive > 3 ? "YES" : "NO"));
            localKeywords.add("cDaysActiveGreaterThan7:" + (TOSAnalytics.getInstance().cDaysActive > 7 ? "YES" : "NO"));
            localKeywords.add("cDaysActiveGreaterThan30:" + (TOSAnalytics.getInstance().cDaysActive > 30 ? "YES" : "NO"));
            localKeywords.add("cDaysActiveGreaterThan90:" + (TOSAnalytics.getInstance().cDaysActive > 90 ? "YES" : "NO"));
            localKeywords.add("cDaysActiveGreaterThan365:" + (TOSAnalytics.getInstance().cDaysActive > 365 ? "YES" : "NO"));

        // Time since the last full-screen ad impression, in seconds (timestamps are in microseconds).
        double timeSinceLastFullSeconds = (Common.NOW_MICROS() - TOSAdalytics.getInstance().lastFullImpTimestamp);
        // This division turns the microseconds into seconds, the unit of the thresholds below, e.g.
        // 5*60 for five minutes.
        timeSinceLastFullSeconds /= 1000000;

        // If lastFullImpTimestamp is 0, the gap is the whole span since the epoch and every flag
        // below reads YES.
        localKeywords.add("timeSinceLastFullGreaterThan30s:" + (timeSinceLastFullSeconds > 30 ? "YES" : "NO"));
        localKeywords.add("timeSinceLastFullGreaterThan5m:" + (timeSinceLastFullSeconds > (5*60) ? "YES" : "NO"));
        localKeywords.add("timeSinceLastFullGreaterThan10m:" + (timeSinceLastFullSeconds > (10*60) ? "YES" : "NO"));
        localKeywords.add("timeSinceLastFullGreaterThan30m:" + (timeSinceLastFullSeconds > (30*60) ? "YES" : "NO"));
        localKeywords.add("timeSinceLastFullGreaterThan1h:" + (timeSinceLastFullSeconds > (60*60) ? "YES" : "NO"));
        localKeywords.add("timeSinceLastFullGreaterThan24h:" + (timeSinceLastFullSeconds > (24*60*60) ? "YES" : "NO"));
        localKeywords.add("timeSinceLastFullGreaterThan48h:" + (timeSinceLastFullSeconds > (48*60*60) ? "YES" : "NO"));
        localKeywords.add("timeSinceLastFullGreaterThan72h:" + (timeSinceLastFullSeconds > (72*60*60) ? "YES" : "NO"));
        localKeywords.add("timeSinceLastFullGreaterThan1w:" + (timeSinceLastFullSeconds > (7*24*60*60) ? "YES" : "NO"));

        // Legal / consent keywords
        boolean isLimitedTracking = TOSLegal.getInstance().cLimitAdTrackingEnabled;
        // The two flags are always opposite, so rules can test either wording of ad ID
        // availability.
        localKeywords.add("isLimited:" + (isLimitedTracking ? "YES" : "NO"));
        localKeywords.add("adIdAvailableAndUsable:" + (isLimitedTracking ? "NO" : "YES"));

        // Written as stored strings, e.g. "UNKNOWN" after setConsentDebugGeo resets it.
        localKeywords.add("cGDPRApplies:" + TOSLegal.getInstance().cGDPRAppliesString);
        localKeywords.add("cDeviceGeoForConsent:" + TOSLegal.getInstance().cDeviceGeoForConsent);

        localKeywords.add("cGDPRFormShown:" + (TOSLegal.getInstance().cGDPRFormShown ? "YES" : "NO"));
        localKeywords.add("cGDPRResponseRecorded:" + (TOSLegal.getInstance().cGDPRResponseRecorded ? "YES" : "NO"));
        localKeywords.add("doNotSell:" + (TOSLegal.getInstance().doNotSell ? "YES" : "NO"));
        localKeywords.add("cTermsAndPrivacyNoticeShown:" + (TOSLegal.getInstance().cTermsAndPrivacyNoticeShown ? "YES" : "NO"));
        // Gives YES when accepted and NO otherwise, the same mapping as the other boolean flags.
        localKeywords.add("cTermsAndPrivacyAccepted:" + (!TOSLegal.getInstance().cTermsAndPrivacyAccepted ? "NO" : "YES"));

        // TOS SDK KEYWORDS
        localKeywords.add("hasTOSSDK:YES");
        // The exact version is one keyword; the fixed "Plus" keywords below are listed as literals
        // and are not derived from TOS_SDK_VERSION.
        localKeywords.add("TOSSDKVersion:" + TOSSDKConstants.TOS_SDK_VERSION);

        // Allows more flexible TOSSDK dependencies.
        localKeywords.add("TOSSDKv1.1.0Plus");
        // Each literal is present whatever the actual SDK version is, so a rule naming one of them
        // matches by presence alone.
        localKeywords.add("TOSSDKv1.1.2Plus");
        localKeywords.add("TOSSDKv1.1.4Plus");
        localKeywords.add("TOSSDKv1.1.5Plus");
        localKeywords.add("TOSSDKv1.1.6Plus");
        localKeywords.add("TOSSDKv1.1.9Plus");
        localKeywords.add("TOSSDKv2.0.3Plus");
        localKeywords.add("TOSSDKv2.0.4Plus");
        localKeywords.add("TOSSDKv2.0.5Plus");
        localKeywords.add("TOSSDKv2.0.6Plus");
        localKeywords.add("TOSSDKv2.0.7Plus");
        localKeywords.add("TOSSDKv2.1.0Plus");
        localKeywords.add("TOSSDKv2.1.1Plus");

        // Last Clicked Dispatch
        localKeywords.add("intDialogDoSomething:" + prefs.getInt("intDialogDoSomething", 0));
        // Click counts default to 0 when never stored.
        localKeywords.add("intDialogDoNothing:" + prefs.getInt("intDialogDoNothing", 0));
        localKeywords.add("intDialogRate:" + prefs.getInt("intDialogRate", 0));
        localKeywords.add("intDialogUrl:" + prefs.getInt("intDialogUrl", 0));
        localKeywords.add("intIAPUrl:" + prefs.getInt("intIAPUrl", 0));

        // Always the last entry, so a rule can require it to check that the full list was built.
        localKeywords.add("endofKeywords:YES");

        // Returns a new list on every call; nothing is cached between calls.
        return localKeywords;
    }

    // Starts an activity through SafeDK's logging wrapper; a null intent is ignored.
    public static void safedkStartActivity(Activity activity, Intent intent) {
        // Writes the SafeDK log line before the null check, so even an ignored call is logged.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // Any ActivityNotFoundException from here propagates to the caller, which is why
        // goToThisAppsStoreListing wraps its calls in try blocks.
        activity.startActivity(intent);
    }
}
