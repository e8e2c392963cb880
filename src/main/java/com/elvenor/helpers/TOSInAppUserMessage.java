/*
 * Builds and shows a dialog on the current activity that cannot be cancelled, with buttons for the
 * two legal pages and one for acceptance. Acceptance records the flag and time in TOSLegal, saves
 * them, sends an analytics event, then starts the ad SDKs and the consent form, in that order.
 */
package com.elvenor.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.elvenor.solitaireGP.R;

/**
 * The terms and privacy gate: shown on every start until the user accepts the Terms of Use and
 * Privacy Policy; accepting starts the ad SDKs.
 */
public class TOSInAppUserMessage {

    // The dialog on screen, so that a return to the same activity does not stack a second one
    private static AlertDialog termsDialog;

    public static void showTermsAndPrivacyDialog() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSInAppUserMessage - showTermsAndPrivacyDialog");
        // Returns only when a dialog is already showing on the same activity; a different
        // activity, or a dialog that was dismissed, gets a fresh one.
        if (termsDialog != null && termsDialog.isShowing() && termsDialog.getOwnerActivity() == TOSApplication.getActivityContext()) return;

        TOSLegal.getInstance().cTermsAndPrivacyNoticeShown = true;

        String terms = TOSApplication.getAppContext().getString(R.string.terms_of_use);
        String privacy = TOSApplication.getAppContext().getString(R.string.privacy_policy);

        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle(terms + " & " + privacy);
        builder.setMessage("To continue, please read and accept our " + terms + " and " + privacy + ".");
        // The back button cannot close the dialog, so only a button tap removes it.
        builder.setCancelable(false);

        // Reading a page leaves the app; the dialog shows again on the next start until accepted
        builder.setNeutralButton(terms, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TOSUtilities.goToUrl(TOSLegal.legalURL("terms-of-use"));
            }
        });
        builder.setNegativeButton(privacy, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TOSUtilities.goToUrl(TOSLegal.legalURL("privacy"));
            }
        });
        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flag and time are saved before the event and the SDK start, so they are
                // stored even if a later step throws.
                TOSLegal.getInstance().cTermsAndPrivacyAccepted = true;
                TOSLegal.getInstance().cTermsAndPrivacyAcceptedDate = Common.NOW_MICROS();
                TOSLegal.getInstance().saveState();
                TOSAnalytics.getInstance().sendEvent("cTermsAndPrivacyAccepted");

                // Ads are started only from this tap, after acceptance is recorded; the consent
                // form is called after initAdSDKsForApp returns.
                TOSLifecycle.getInstance().initAdSDKsForApp();
                TOSLegal.getInstance().showConsentFormIfAvailableAndRequired();
            }
        });
        termsDialog = builder.create();
        // Recorded so that the check at the top can compare owners.
        termsDialog.setOwnerActivity(TOSApplication.getActivityContext());
        termsDialog.show();
    }
}
