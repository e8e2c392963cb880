/*
 * Serves an AdMob mediation interstitial by building a local alert dialog from a pipe-delimited
 * server parameter, with no network ad fetched. requestInterstitialAd stores the listener, swaps
 * in the app name, and parses the parameter into instance fields. It then reports loaded or
 * no-fill depending on the keyword check. showInterstitial later reads those same fields to show
 * the dialog, or to report an impression with no UI for the "blocker" action. Its button handlers
 * notify the listener and may open a URL or the store listing. Impressions, clicks and config
 * errors go to both Firebase and TOSAnalytics.
 */
package com.elvenor.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.admob_adapter.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class TOSAdMobCustomInterstitial implements CustomEventInterstitial {


    @SuppressWarnings("WeakerAccess")
    private String mTitle;
    @SuppressWarnings("WeakerAccess")
    private String mMessage;
    @SuppressWarnings("WeakerAccess")
    private String mConfirm;
    @SuppressWarnings("WeakerAccess")
    private String mDismiss;
    @SuppressWarnings({"WeakerAccess", "unused"})
    private String mAction;
    @SuppressWarnings("WeakerAccess")
    private String mDestURL;
    /**
     * A value of exactly 2 gives a confirm and a dismiss button; any other value gives a single
     * dismiss button.
     */
    @SuppressWarnings("WeakerAccess")
    private int mNumButtons;
    @SuppressWarnings("WeakerAccess")
    private ArrayList<String> mKwArray = new ArrayList<String>();
    @SuppressWarnings("WeakerAccess")
    private String mServerParameter;
    private CustomEventInterstitialListener mListener;


    public TOSAdMobCustomInterstitial() {}


    /**
     * Load is decided synchronously from the server parameter and the keyword test; context,
     * mediationAdRequest and bundle are not read.
     */
    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {

        // Logs the raw parameter, before the "<app_name>" substitution below.
        tLog("requestInterstitialAd with serverParameter: " + serverParameter);

        // Save Listener
        mListener = customEventInterstitialListener;

        // Check For No Fill
        if (TextUtils.isEmpty(serverParameter)) {
            // Codes 771, 772 and 773 tell apart an empty parameter, a parse failure and a keyword
            // no-fill.
            mListener.onAdFailedToLoad(new AdError(771, "Empty Server Parameter", TOSAdMobCustomInterstitial.class.getSimpleName()));
            return;
        }

        // Feed
        mServerParameter = serverParameter;

        // Resolve App Name
        mServerParameter = mServerParameter.replace("<app_name>", TOSApplication.getAppContext().getString(R.string.app_name));

        // Parse Server Configuration
        if (!parseConfiguration()) {
            mListener.onAdFailedToLoad(new AdError(772, "Invalid Server Configuration", "TOSAdMobCustomInterstitial"));
            return;
        }

        // Test Keyword Applies
        if (TOSUtilities.remoteKeywordsApply(mKwArray)) {

            // The matching rules live in TOSUtilities.remoteKeywordsApply; an empty keyword list
            // is passed as is.
            tLog("Keywords apply, load TOS Custom Dialog");

            // Notify
            mListener.onAdLoaded();

        } else {

            tLog("Keywords do NOT apply, load failed for TOS Custom Dialog");

            // Notify
            mListener.onAdFailedToLoad(new AdError(773, "No Fill", "TOSAdMobCustomInterstitial"));
        }

    }

    /**
     * Precondition: a successful requestInterstitialAd must come first, because mAction, mListener
     * and the dialog fields are only set there.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void showInterstitial() {

        tLog("showInterstitial with mServerParameter: " + mServerParameter);

        // Blocker: report an impression and close without showing a dialog
        if (mAction.equals("blocker")) {

            // Notify Firebase
            sendCustomDialogEvent("cCustDialogImp", null);

            // Notify AdMob
            mListener.onAdOpened();
            // Opened and closed are sent back to back, so AdMob sees a finished ad cycle while the
            // user sees nothing.
            mListener.onAdClosed();

            // Done
            return;
        }

        // Create Dialog Box
        AlertDialog.Builder adb = new AlertDialog.Builder(TOSApplication.getActivityContext());

        // The builder uses the activity context, and the icon comes from the app's launcher mipmap
        // rather than the adapter's R.
        adb.setIcon(TOSApplication.getActivityContext().getResources().getDrawable(com.elvenor.solitaireGP.R.mipmap.ic_launcher));

        // After a successful parse these fields are split segments and not null, so an empty
        // segment still sets an empty title or message.
        if (mTitle != null) {
            adb.setTitle(mTitle);
        }
        if (mMessage != null) {
            adb.setMessage(mMessage);
        }

        // Feed
        adb.setCancelable(false);

        // The dialog is not cancelable, so the user must tap a button, and onAdClosed is sent from
        // the button handlers.
        if (mNumButtons == 2) {

            // Agree
            adb.setPositiveButton(mConfirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Notify Firebase
                    sendCustomDialogEvent("cCustDialogClickPos", null);

                    // With two buttons only "url" navigates; "force_url" has effect only in the
                    // single-button branch below.
                    if (mAction.equals("url")) {

                        // Notify Listener
                        mListener.onAdClicked();
                        // The click and leave-application callbacks are sent before navigation,
                        // and onAdClosed follows after it.
                        mListener.onAdLeftApplication();

                        // Go To URL
                        if (mDestURL.equals("store")) {
                            // "store" is a reserved destination for this app's listing; any other
                            // value is passed to goToUrl.
                            TOSUtilities.goToThisAppsStoreListing();
                        } else {
                            TOSUtilities.goToUrl(mDestURL);
                        }
                    }

                    // Notify
                    mListener.onAdClosed();
                }
            });

            // Disagree
            adb.setNegativeButton(mDismiss, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Notify Firebase
                    sendCustomDialogEvent("cCustDialogClickNeg", null);

                    // Notify Listener
                    mListener.onAdClosed();

                }
            });
        } else {

            // Disagree
            adb.setNegativeButton(mDismiss, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Notify Firebase
                    sendCustomDialogEvent("cCustDialogClickNeg", null);

                    // With one button, "force_url" makes the only button open the destination, so
                    // dismissing still navigates.
                    if (mAction.equals("force_url")) {

                        // Notify Listener
                        mListener.onAdClicked();
                        mListener.onAdLeftApplication();

                        // Go To URL
                        if (mDestURL.equals("store")) {
                            TOSUtilities.goToThisAppsStoreListing();
                        } else {
                            TOSUtilities.goToUrl(mDestURL);
                        }
                    }

                    // Notify Listener
                    mListener.onAdClosed();

                }
            });
        }

        // Show Alert Dialog
        adb.show();

        // Notify AdMob
        mListener.onAdOpened();

        // Notify Firebase
        sendCustomDialogEvent("cCustDialogImp", null);

        // Increment Totals
        final SharedPreferences sharedPrefs = TOSApplication.getSharedPrefs();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Counts dialogs shown with the "url" action, not clicks; apply() saves the count
        // asynchronously.
        if (mAction.equals("url")) {
            editor.putInt("intDialogUrl", (sharedPrefs.getInt("intDialogUrl", 0) + 1));
        }
        editor.apply();
    }

    /**
     * Expects eight "|" fields: title, message, button count, confirm, dismiss, action,
     * destination, keywords. For example, "Hi|Rate us|2|Yes|No|url|store|a OR b" gives mNumButtons
     * 2 and mKwArray [a, b]. Fewer than eight fields or a non-numeric count throws, is caught
     * below, and returns false. Extra fields are ignored.
     */
    private boolean parseConfiguration() {

        try {

            // Escape the delimiter for regex splitting
            String reToEscape = "|";
            // TextUtils.split takes a regex, and a bare "|" is an empty alternation that would
            // split between every character, so it is quoted.
            String quoted = Pattern.quote(reToEscape);

            // Look for the first delimeter
            String[] configFields = TextUtils.split(mServerParameter, quoted);

            // Feed
            mTitle = configFields[0];
            mMessage = configFields[1];
            // An empty count field becomes 0, which gives the single-button dialog.
            mNumButtons = TextUtils.isEmpty(configFields[2]) ? 0 : Integer.parseInt(configFields[2]);
            mConfirm = configFields[3];
            mDismiss = configFields[4];
            mAction = configFields[5];
            mDestURL = configFields[6];
            String remKeywords = configFields[7];

            // Find Keywords
            reToEscape = " OR ";
            quoted = Pattern.quote(reToEscape);
            // Keywords are split on the exact literal " OR ", with its spaces and upper case.
            String[] keywords = TextUtils.split(remKeywords, quoted);
            mKwArray = new ArrayList<>(Arrays.asList(keywords));

            // Log out
            tLog("mTitle: " + mTitle);
            tLog("mMessage: " + mMessage);
            tLog("mNumButtons: " + mNumButtons);
            tLog("mConfirm: " + mConfirm);
            tLog("mDismiss: " + mDismiss);
            tLog("mAction: " + mAction);
            tLog("mDestURL: " + mDestURL);
            tLog("mKwArray: " + mKwArray);

            // OK
            return true;

        } catch (Exception ex) {

            // Details
            Map<String, Object> params = new HashMap<>();
            // Only the shortened exception text is sent, under "cDetails".
            params.put("cDetails", TOSUtilities.limitStrTo100(ex.toString()));

            // Notify Firebase
            sendCustomDialogEvent("cCustDialogErrConfig", params);

            // No
            return false;

        }
    }

    private void tLog(String str) {
        // Output is gated by Common.SHOW_DEBUG_LOGS() and logged under the "DEVELOPER" tag.
        if (Common.SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", TOSAdMobCustomInterstitial.class.getSimpleName() + " - " + str);
        }
    }

    /**
     * Sends one event to two sinks. Firebase gets the merged params, and sendAfEvent gets the same
     * params plus "cServerParam".
     */
    private void sendCustomDialogEvent(String event, Map<String, Object> custParams) {

        // Feed
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> tosEventParams = TOSAnalytics.getInstance().TOSAnalyticsEventParams();
        Map<String, Object> tosUniqueParams = TOSUniques.getInstance().uniqueAdalytics2EventParams();
        // Order sets precedence on shared keys: tosEventParams overrides tosUniqueParams, and custom
        // params override both.
        params.putAll(tosUniqueParams);
        params.putAll(tosEventParams);
        if (custParams != null) {
            params.putAll(custParams);
        }

        // Feed
        Map<String, Object> evParams = new HashMap<>();
        evParams.putAll(params);
        // The parameter sent here has the app name already substituted; it is null if the request
        // stopped at the empty-parameter check.
        evParams.put("cServerParam", mServerParameter);

        // Log Event
        FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).logEvent(event, TOSUtilities.analyticsMapToBundle(params));
        TOSAnalytics.getInstance().sendAfEvent(event, evParams);
    }

    /**
     * There is nothing to release, because no dialog or request state is held that needs lifecycle
     * handling.
     */
    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
