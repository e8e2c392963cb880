package com.elvenor.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvenor.solitaireGP.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TOSLegal implements Serializable {
    // ==============================================
    // Singleton Design Pattern Code
    // ==============================================
    // Static variable reference of single_instance
    // of type Singleton
    private static volatile TOSLegal sSoleInstance;

    // Private constructor so that object creation
    // from outside the class is avoided
    private TOSLegal() {
        // To prevent someone from accessing this class from reflection
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        // Initialize defaults
        this.cGDPRAppliesString = "UNKNOWN";
        this.dataRequestStatus = TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED;

        // Preference manager for saving state member elements, set before the instance is published
        this.prefs = TOSApplication.getSharedPrefs();
        this.editor = this.prefs.edit();
    }

    // Static method to create instance of Singleton class
    // "double-checked locking"
    public static TOSLegal getInstance() {
        if (sSoleInstance == null)
            // To make thread safe - get a lock on the class, for the scope of this block ONLY
            synchronized (TOSLegal.class) {
                // Another thread may have set it while this one waited for the lock
                if (sSoleInstance != null) return sSoleInstance;

                // Try to load a save state when it seems unset
                loadState();

                // Otherwise initializing a fresh instance
                if (sSoleInstance == null) {
                    sSoleInstance = new TOSLegal();
                }

                // Default geo when none was loaded from saved state
                if (sSoleInstance.cDeviceGeoForConsent == null) {
                    sSoleInstance.cDeviceGeoForConsent = "UNKNOWN";
                }
            }

        return sSoleInstance;
    }

    // When de-serializing data
    protected TOSLegal readResolve() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - readResolve()");

        return TOSLegal.getInstance();
    }
    // ==============================================
    // END: Singleton Design Pattern Code
    // ==============================================

    // Legal related, do not edit!
    // ------------------------------------------------------------
    @TOSExcludeFromGson
    private int consentInfoUpdateAttempts;
    @TOSExcludeFromGson
    private int consentFormLoadAttempts;

    @TOSExcludeFromGson
    public ConsentForm consentForm; // This can be retrieved from Singleton shared instance
    public String cGDPRAppliesString; // [ @"UNKNOWN", @"NO", @"YES" ]
    public boolean cGDPRResponseRecorded;
    public Long cGDPRResponseRecordedTimestamp;
    public String cDeviceGeoForConsent;
    public boolean cGDPRFormShown; // set when form actually shown
    @TOSExcludeFromGson
    private boolean consentInfoUpdated;
    @TOSExcludeFromGson
    public ConsentInformation consentInformation;

    public boolean cLimitAdTrackingEnabled;
    public boolean cTermsAndPrivacyAccepted;
    public Long cTermsAndPrivacyAcceptedDate;
    public boolean cTermsAndPrivacyNoticeShown;
    public int consentDebugGeo = -1;
    public enum TOSDataRequestStatus {
        TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED,
        TOS_DATA_REQUEST_STATUS_REQUESTING,
        TOS_DATA_REQUEST_STATUS_REQUESTED,
        TOS_DATA_REQUEST_STATUS_READY
    }
    public TOSDataRequestStatus dataRequestStatus;
    public boolean doNotSell;
    public String cDataRequestId;
    public Long dataRequestedDate;
    public boolean retryDeleteDataRequest;

    @TOSExcludeFromGson
    private static final ArrayList<String> consentRequiredGeos = new ArrayList<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
            "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "IS", "LI",
            "NO", "UK",
            // Additional regions also treated as requiring consent
            "BR", // Brazil
            "NC", // New Caledonia
            "RE", // Reunion
            "MQ"  // Martinique
    ));
    @TOSExcludeFromGson
    private SharedPreferences prefs;
    @TOSExcludeFromGson
    private SharedPreferences.Editor editor;
    // ------------------------------------------------------------
    // END: Legal related, do not edit!


    // ************ Serialization ***************
    // Serialize the full object of the Singleton class
    public void saveState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - saveState()");

        // Save the full state of sole instance to Gson
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        String sSoleInstanceJson = gson.toJson(sSoleInstance);
        editor.putString("TOSLegal-sSoleInstance-Object", sSoleInstanceJson);
        editor.commit();
    }

    // Deserialize the static instance of Singleton
    public static void loadState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - loadState()");

        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        // Pull JSON string from storage, if it's not present, default to ""
        String savedSoleInstance = TOSApplication.getSharedPrefs().getString("TOSLegal-sSoleInstance-Object", "");
        if (!savedSoleInstance.equals("")) {
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - loadState() loaded from saved state");
            sSoleInstance = gson.fromJson(savedSoleInstance, TOSLegal.class);
        }
    }
    // ************ END Serialization ***************

    // ************ Lifecycle Handling ***************
    public void handleLifecycleOnStop() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - handleLifecycleOnStop()");

        // Save state of sole instance
        saveState();
    }

    public void onStartFromTOSLifecycle() {
        if(cTermsAndPrivacyAccepted) {
            TOSLifecycle.getInstance().initAdSDKsForApp();
        } else {
            TOSInAppUserMessage.showTermsAndPrivacyDialog();
        }

        // Get whether limit is enabled [async] in case it changed since it's enabled
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(TOSApplication.getAppContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Return the GAID if able to retrieve
                String adId = null;
                try {
                    adId = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Update whether a user has this enabled
                if(adInfo != null) {
                    cLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                }

                return adId;
            }
        }.execute();

        // If previous cDataRequest was still in pending when set
        if(dataRequestStatus == TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTING) {
            Map<String, Object> attrParams = new HashMap<String, Object>();
            attrParams.put("cDataRequestId", cDataRequestId);
            attrParams.putAll(TOSAnalytics.getInstance().TOSUserPropertyParamsForAppsFlyer());

            AppsFlyerLib.getInstance().logEvent(TOSApplication.getAppContext(), "cDataRequest", attrParams, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    // if event sent successfully
                    // update status to indicate what we can action to user
                    dataRequestStatus = TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTED;
                }
                @Override
                public void onError(int i, String s) { }
            });

            // Track event with Firebase
            TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cDataRequest", TOSUtilities.analyticsMapToBundle(attrParams));
        }

        // If user deleted request but deleteData not accepted
        if(retryDeleteDataRequest) {
            AppsFlyerLib.getInstance().logEvent(TOSApplication.getAppContext(), "cDeleteDataRequest", TOSAnalytics.getInstance().TOSUserPropertyParamsForAppsFlyer(), new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    // Set that the request is no longer in pending status
                    retryDeleteDataRequest = false;
                }
                @Override
                public void onError(int i, String s) { }
            });

            TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cDeleteDataRequest", null);
        }

        // If user requested data more then a week ago, then show that it's ready
        if(dataRequestedDate != null && dataRequestStatus == TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTED) {
            Long diff = Common.NOW_MICROS() - dataRequestedDate;
            Long seconds = diff / 1000000;
            int days = (int) (seconds / (60 * 60 * 24));
            if(days > TOSSDKConstants.DATA_REQUEST_PREP_TIME_DAYS) {
                dataRequestStatus = TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_READY;
            }
        }
    }
    // ************ END Lifecycle Handling ***************

    // *********************** Consent (GDPR) HANDLING ***********************
    // ------------------------------------------------------------

    public void assessConsentRequirements() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - assessConsentRequirements()");

        boolean updatedTOSLegal = false;

        if (cDeviceGeoForConsent.equals("UNKNOWN")) {
            TelephonyManager telephonyManager = (TelephonyManager) TOSApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = telephonyManager.getNetworkCountryIso();
            if (!TextUtils.isEmpty(countryCodeValue)) {
                cDeviceGeoForConsent = countryCodeValue.toUpperCase(); // normalize ISO code to upper case
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - cDeviceGeoForConsent set from carrier: " + this.cDeviceGeoForConsent);
            } else {
                String localeCountryCode = TOSApplication.getAppContext().getResources().getConfiguration().locale.getCountry();
                if (!TextUtils.isEmpty(localeCountryCode)) {
                    this.cDeviceGeoForConsent = localeCountryCode.toUpperCase(); // normalize ISO code to upper case
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - cDeviceGeoForConsent set from locale: " + this.cDeviceGeoForConsent);
                } else {
                    // We couldn't determine the locale's country code...
                    // DO NOT just set UNKNOWN -- that value means "not yet assessed"
                    this.cDeviceGeoForConsent = "UNAVAILABLE";
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - cDeviceGeoForConsent UNAVAILABLE from carrier or locale");
                }
            }
            updatedTOSLegal = true;
        }

        // Only if this field is unset (we don't want it to wobble back and forth between unsets)
        if (this.cGDPRAppliesString.equals("UNKNOWN")) {
            if (consentRequiredGeos.contains(this.cDeviceGeoForConsent)) {
                this.cGDPRAppliesString = "YES";
            } else {
                this.cGDPRAppliesString = "NO";
            }
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - GDPR applies set to: " + this.cGDPRAppliesString);
            updatedTOSLegal = true;
        }


        // Save state after setting these things
        if(updatedTOSLegal) {
            saveState();
        }
    }

    public void updateConsentStatusAndFormsIfApplicable() {
        // Only update consent status if applies
        if(!this.cGDPRAppliesString.equals("YES")) {
            return;
        }

        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - updateConsentStatusAndFormsIfApplicable()");

        TOSAnalytics.getInstance().sendEvent("cGDPRUpdateConsent"); // tracked on every attempt, including the retry
        consentInfoUpdateAttempts++;
        if (this.consentForm != null) {
            this.consentForm = null;
        }
        this.consentInfoUpdated = false;

        ConsentRequestParameters requestParams = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        if(consentDebugGeo != -1) {
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(TOSApplication.getActivityContext()).setDebugGeography(consentDebugGeo)
                    // Register this device as a test device
                    .addTestDeviceHashedId(TOSUtilities.getAndroidIDMD5().toUpperCase())
                    .build();

            requestParams = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).setConsentDebugSettings(debugSettings).build();
        }

        this.consentInformation = UserMessagingPlatform.getConsentInformation(TOSApplication.getActivityContext());
        this.consentInformation.requestConsentInfoUpdate(
                TOSApplication.getActivityContext(),
                requestParams,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - onConsentInfoUpdateSuccess()");

                        TOSAnalytics.getInstance().sendEvent("cGDPRUpdateConsSuccess");
                        consentInfoUpdated = true;
                        logUMPConsentStatus();
                        // Request for the form after updated
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            if (consentInformation.isConsentFormAvailable()) {
                                loadConsentForm(); // LOADS form after successful update
                            }
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - onConsentInfoUpdateFailure()");

                        TOSAnalytics.getInstance().sendEvent("cGDPRUpdateConsFail");
                        logUMPConsentStatus();

                        // Try once more
                        if (consentInfoUpdateAttempts == 1) {
                            updateConsentStatusAndFormsIfApplicable(); // RETRY!
                        }
                    }
                }
        );
    }

    // Helper method for updateConsentStatusAndFormsIfApplicable
    private void loadConsentForm(){
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - loadConsentForm()");

        // tracks each attempt to load the form
        TOSAnalytics.getInstance().sendEvent("cGDPRLoadForm");
        consentFormLoadAttempts++;

        UserMessagingPlatform.loadConsentForm(
                TOSApplication.getActivityContext(),
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm cForm) {
                        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - onConsentFormLoadSuccess()");

                        TOSAnalytics.getInstance().sendEvent("cGDPRLoadFormSuccess");
                        consentForm = cForm;
                        showConsentFormIfAvailableAndRequired(); // Show the form after loaded
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - onConsentFormLoadFailure()");

                        TOSAnalytics.getInstance().sendEvent("cGDPRLoadFormFail");
                        // Try once more
                        if (consentFormLoadAttempts == 1) {
                            loadConsentForm(); // RETRY
                        }
                    }
                }
        );
    }

    // Shows the loaded consent form when it is allowed to show
    public void showConsentFormIfAvailableAndRequired() {
        if(!this.allowConsentFormToShow()) {
            return;
        }
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - showConsentFormIfAvailableAndRequired");

        // tracks that we show the form
        TOSAnalytics.getInstance().sendEvent("cGDPRFormShown");
        cGDPRFormShown = true;
        consentForm.show(
                TOSApplication.getActivityContext(),
                new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - onConsentFormDismissed()");

                        // tracks after the form is dismissed
                        TOSAnalytics.getInstance().sendEvent("cGDPRResponse");
                        cGDPRResponseRecorded = true;
                        cGDPRResponseRecordedTimestamp = Common.NOW_MICROS();
                        // Log consent status after the user responds
                        logUMPConsentStatus();
                    }
                }
        );
    }

    public boolean allowConsentFormToShow() {
        if(this.cGDPRAppliesString.equals("YES")
                && consentInformation != null
                && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED
                && consentForm != null
                && cTermsAndPrivacyAccepted
                && TOSUtilities.appInForeground()
        ) {
            return true;
        }
        return false;
    }

    public void logUMPConsentStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TOSApplication.getAppContext());

        if (Common.SHOW_DEBUG_LOGS()) {
            if(consentInformation == null) {
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP ConsentStatus: consentInformation is null try again in a moment...");
                return;
            } else {
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN) {
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP ConsentStatus: UNKNOWN");
                }

                else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP ConsentStatus: NOT_REQUIRED");
                }

                else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP ConsentStatus: REQUIRED");
                }

                else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP ConsentStatus: OBTAINED");
                }

                else {
                    // ERROR
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP ConsentStatus: error, other");
                }

                // Check IAB vendor consents in shared prefs dump
                // Defaults for int = -1, string = tos_null
                // ----------------------------------------
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_CmpSdkID: " + prefs.getInt("IABTCF_CmpSdkID", -1));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_CmpSdkVersion: " + prefs.getInt("IABTCF_CmpSdkVersion", -1));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_PolicyVersion: " + prefs.getInt("IABTCF_PolicyVersion", -1));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_gdprApplies: " + prefs.getInt("IABTCF_gdprApplies", -1));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_PublisherCC: " + prefs.getString("IABTCF_PublisherCC", "tos_null"));

                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_PurposeOneTreatment: " + prefs.getInt("IABTCF_PurposeOneTreatment", -1));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_UseNonStandardStacks: " + prefs.getInt("IABTCF_UseNonStandardStacks", -1));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_TCString: " + prefs.getString("IABTCF_TCString", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_VendorConsents: " + prefs.getString("IABTCF_VendorConsents", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_VendorLegitimateInterests: " + prefs.getString("IABTCF_VendorLegitimateInterests", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_PurposeConsents: " + prefs.getString("IABTCF_PurposeConsents", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_PurposeLegitimateInterests: " + prefs.getString("IABTCF_PurposeLegitimateInterests", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_SpecialFeaturesOptIns: " + prefs.getString("IABTCF_SpecialFeaturesOptIns", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_PublisherConsent: " + prefs.getString("IABTCF_PublisherConsent", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_PublisherLegitimateInterests: " + prefs.getString("IABTCF_PublisherLegitimateInterests", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_PublisherCustomPurposesConsents: " + prefs.getString("IABTCF_PublisherCustomPurposesConsents", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABTCF_PublisherCustomPurposesLegitimateInterests: " + prefs.getString("IABTCF_PublisherCustomPurposesLegitimateInterests", "tos_null"));

                // Check IAB consent in shared prefs dump
                // Defaults for boolean = false, string = tos_null
                // ----------------------------------------
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABConsent_CMPPresent: " + prefs.getBoolean("IABConsent_CMPPresent", false));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABConsent_SubjectToGDPR: " + prefs.getString("IABConsent_SubjectToGDPR", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABConsent_ConsentString: " + prefs.getString("IABConsent_ConsentString", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABConsent_ParsedPurposeConsents: " + prefs.getString("IABConsent_ParsedPurposeConsents", "tos_null"));
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - UMP IAB SharedPref IABConsent_ParsedVendorConsents: " + prefs.getString("IABConsent_ParsedVendorConsents", "tos_null"));
            }
        }
    }
    // ------------------------------------------------------------
    // END: Consent (GDPR) HANDLING
    // ***************************************************

    // *********************** HELPER METHODS used in other classes  ***********************
    // ------------------------------------------------------------
    public boolean gdprNotApplicableOrConsentGrantedForAds() {
        if(this.cGDPRAppliesString.equals("NO")) {
            return true;

        } else if (this.cGDPRAppliesString.equals("UNKNOWN")) {
            // THIS SHOULD BE INVALID, since GDPRAppliesString should be set first
            return false;
        }

        // Other then "YES", check for purpose 1 and 4 consents before we can start ads
        return this.consentOrLiGrantedForPurpose(1)
                && consentOrLiGrantedForPurpose(4);
    }

    // Consent string could have all purposes=0 and legInt=1 for example
    public boolean gdprNotApplicableOrConsentGrantedForAttrAndAnalytics() {
        if(this.cGDPRAppliesString.equals("NO")) {
            return true;

        } else if (this.cGDPRAppliesString.equals("UNKNOWN")) {
            // THIS SHOULD BE INVALID, since GDPRAppliesString should be set first
            return false;
        }

        // Other then "YES", check for purpose 1 consents before we can track installs / send GA
        if(this.consentOrLiGrantedForPurpose(1)) {
            return true;
        }
        return false;
    }

    public boolean consentOrLiGrantedForPurpose(int purposeNum) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TOSApplication.getAppContext());

        int purposeIndex = purposeNum - 1;

        // Purpose Consent String
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "0");
        // String lengths vary by consent choices
        char consentPurpose;

        if (purposeConsents.length() > purposeIndex) {
            consentPurpose = purposeConsents.charAt(purposeIndex);
        } else {
            consentPurpose = '0';
        }

        // Purpose LI String
        String purposeLegitInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "0");
        // String lengths vary by consent choices
        char liPurpose;

        if (purposeLegitInterests.length() > purposeIndex) {
            liPurpose = purposeLegitInterests.charAt(purposeIndex);
        } else {
            liPurpose = '0';
        }

        // Check consent or li
        return consentPurpose == '1' || liPurpose == '1';
    }

    public void setFirebaseAllowAdsPersonalization() {
        // Return early if Firebase analytics is not set up
        if (TOSAnalytics.getInstance().mFirebaseAnalytics == null)
            return;

        if (gdprNotApplicableOrConsentGrantedForAds() && !this.doNotSell) {
            TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("allow_personalized_ads", "true");
        } else {
            // If do not sell, this property gets sent to Firebase ==> allow_personalized_ads=false
            TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("allow_personalized_ads", "false");
        }
    }

    // Address of a legal page, also shown by TOSInAppUserMessage
    public static String legalURL(String page) {
        String baseURL;
        if (TOSApplication.getAppContext().getPackageName().toLowerCase().contains("elvenor")){
            baseURL = "https://www.games-publisher.example/";
        } else {
            baseURL = "https://www.other-studio.example/";
        }

        return baseURL + page;
    }

    // Show UI for getLegalDialog
    public void showLegalDialog() {
        TOSAnalytics.getInstance().sendEventOnce("cLegalTapped");

        final String privacyURL = legalURL("privacy");
        final String termsURL = legalURL("terms-of-use");

        final String countryCode = TOSApplication.getAppContext().getResources().getConfiguration().locale.getCountry();

        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Legal");

        List<String> options = new ArrayList<String>();
        options.add(TOSApplication.getAppContext().getString(R.string.privacy_policy)); // "Privacy Policy"
        final boolean hasDataOption; // whether the "Data" option is in the list
        if(countryCode.equals("US") || countryCode.equals("BR") || this.cGDPRAppliesString.equals("YES")) {
            options.add("Data");
            hasDataOption = true;
        } else {
            hasDataOption = false;
        }
        options.add(TOSApplication.getAppContext().getString(R.string.terms_of_use)); // "Terms of Use"
        options.add(TOSApplication.getAppContext().getString(R.string.Cancel)); // "Cancel"

        builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Shift the index when the "Data" option is not in the list
                if(!hasDataOption) {
                    if(which > 0) {
                        which = which + 1;
                    }
                }

                switch (which) {
                    case 0: // Privacy Policy
                        TOSUtilities.goToUrl(privacyURL);
                        TOSAnalytics.getInstance().sendEventOnce("cLegalPrivacyTapped");
                        break;
                    case 1: // Data
                        if (countryCode.equals("BR") || cGDPRAppliesString.equals("YES")) {
                            showDialogData();
                        } else if (countryCode.equals("US")) {
                            showDataZipCodeCheck();
                        }
                        break;
                    case 2: // Terms of Use
                        TOSUtilities.goToUrl(termsURL);
                        TOSAnalytics.getInstance().sendEventOnce("cLegalTermsTapped");
                        break;
                }
            }
        });
        builder.create().show();
    }
    // ------------------------------------------------------------
    // END: HELPER METHODS used in other classes
    // ******************************************************************
    // -----------------------------------------------------
    // -----------------------------------------------------
    // Data options for Brazil, California and GDPR regions
    private void showDialogData() {
        final String countryCode = TOSApplication.getAppContext().getResources().getConfiguration().locale.getCountry();
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Data");

        List<String> options = new ArrayList<String>();
        options.add("Request My Data");
        options.add("Delete My Data");
        options.add("Options");
        options.add("Close");

        builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // Request My Data
                        switch (dataRequestStatus) {
                            case TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED:
                                showDialogRequestMyDataWarning();
                                break;
                            case TOS_DATA_REQUEST_STATUS_REQUESTING:
                                showDialogRequestMyDataSendingRequestPage();
                                break;
                            case TOS_DATA_REQUEST_STATUS_REQUESTED:
                                showDialogRequestMyDataRequestedPage();
                                break;
                            case TOS_DATA_REQUEST_STATUS_READY:
                                showDialogRequestMyDataReadyPage();
                                break;
                            default:
                                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSError: Problem determining data request status.");
                                break;
                        }
                        break;
                    case 1: // Delete My Data
                        showDialogDeleteMyDataWarning(); // Gets confirm text and does TOSUniques.handleDeleteDataRequest etc
                        break;
                    case 2: // Options
                        // Show alert with status of consent
                        if (countryCode.equals("BR") || cGDPRAppliesString.equals("YES")) {
                            showDialogGDPRConsentStatus();
                        } else if (countryCode.equals("US")) {
                            showDialogDoNotSellStatus();
                        }
                        break;
                }
            }
        });
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalDataShown");
    }


    // -----------------------------------------------------
    // ----------------- HELPER METHODS ---------------------
    // -----------------------------------------------------

    private void showDialogRequestMyDataWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Request My Data");
        builder.setMessage("Data Request can take up to 30 days to retrieve");

        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showDialogRequestMyData();
            }
        });

        // Set up the buttons
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing here, just close the alert view
            }
        });

        // Display the dialog
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalDataReqWarnShown");
    }

    private void showDialogRequestMyData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Request My Data");
        builder.setMessage("To Request your data enter the following code below: " + "RETRIEVE DATA");

        // Set up the input
        final EditText input = new EditText(TOSApplication.getAppContext());
        // Specify the type of input expected -- PlainText (e.g. "a").
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextColor(Color.DKGRAY);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Request My Data", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String textEntered = input.getText().toString();
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Text Entered " + textEntered);

                if(textEntered.equals("RETRIEVE DATA")){
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Text Entered Matched");

                    // Do data request
                    dataRequestStatus = TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTING;
                    dataRequestedDate = Common.NOW_MICROS();
                    // Create random alpha numeric string for 8 characters for requestId to be used for support tracking
                    cDataRequestId = TOSUtilities.randomStringWithLength(8);
                    saveState();
                    // Create variable and assign attribution data
                    Map<String, Object> attrParams = new HashMap<String, Object>();
                    attrParams.put("cDataRequestId", cDataRequestId);
                    attrParams.putAll(TOSAnalytics.getInstance().TOSUserPropertyParamsForAppsFlyer());
                    AppsFlyerLib.getInstance().logEvent(TOSApplication.getAppContext(), "cDataRequest", attrParams, new AppsFlyerRequestListener() {
                        @Override
                        public void onSuccess() {
                            // if event sent successfully
                            // update status to indicate what we can action to user
                            dataRequestStatus = TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTED;
                        }
                        @Override
                        public void onError(int i, String s) { }
                    });

                    // Track event with Firebase
                    TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cDataRequest", TOSUtilities.analyticsMapToBundle(attrParams));

                    // Show success page
                    showDialogRequestMyDataSendingRequestPage();
                } else {
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Didn't Match");
                    // Call the Request My Data page again once validation failes
                    showDialogRequestMyData();
                }
            }
        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing here, just close the alert view
            }
        });
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalDataRequestShown");
    }

    private void showDialogRequestMyDataSendingRequestPage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Sending Data Request...");
        builder.setMessage("Please close the app and check back in a few minutes.");

        // Set up the buttons
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing here, just close the alert view
            }
        });
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalDataRequestingShown");
    }

    private void showDialogRequestMyDataRequestedPage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Data Request Sent");
        builder.setMessage("Data request can take up to 30 days. Please check back here later to receive your data.");

        // Set up the buttons
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing here, just close the alert view
            }
        });
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalDataRequestedShown");
    }

    private void showDialogRequestMyDataReadyPage() {
        String domain;
        if(TOSApplication.getAppContext().getPackageName().toLowerCase().contains("elvenor")) {
            domain = "@games-publisher.example";
        } else {
            domain = "@other-studio.example";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Data has been retrieved");
        String emailAddress = "support" + domain;
        builder.setMessage("To receive your data please email " + emailAddress + " with subject \n\n REQUEST MY DATA ID " + cDataRequestId);

        // Set up the buttons
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing here, just close the alert view
            }
        });

        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalDataReadyShown");
    }

    private void showDialogDeleteMyDataWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Delete My Data");
        builder.setMessage("Warning: All stats and data will be deleted. Do you want to continue?");

        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showDialogDeleteMyData();
            }
        });

        // Set up the buttons
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing here, just close the alert view
            }
        });

        // Display the dialog
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalDeleteWarningShown");
    }

    private void showDialogDeleteMyData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Delete My Data");
        builder.setMessage("To delete your data enter the following code below: " + "DATA WILL BE LOST");

        // Set up the input
        final EditText input = new EditText(TOSApplication.getAppContext());
        // Specify the type of input expected -- PlainText (e.g. "a").
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextColor(Color.DKGRAY);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Delete My Data", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String textEntered = input.getText().toString();
                if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Text Entered " + textEntered);

                if(textEntered.equals("DATA WILL BE LOST")){
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Text Entered Matched");

                    // Set retry flag and save state, the flag is only cleared on success
                    retryDeleteDataRequest = true;
                    saveState();

                    AppsFlyerLib.getInstance().logEvent(TOSApplication.getAppContext(), "cDeleteDataRequest", TOSAnalytics.getInstance().TOSUserPropertyParamsForAppsFlyer(), new AppsFlyerRequestListener() {
                        @Override
                        public void onSuccess() {
                            // Set that the request is no longer in pending status
                            retryDeleteDataRequest = false;
                        }
                        @Override
                        public void onError(int i, String s) { }
                    });

                    TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cDeleteDataRequest", null);

                    TOSUniques.getInstance().handleDeleteDataRequest();
                    showDialogDeleteMyDataConfirmPage();
                } else {
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER","TOSLegal: Didn't Match");
                    // Call the Delete My Data page again once validation fails
                    showDialogDeleteMyData();
                }
            }
        });

        // Set up the buttons
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing here, just close the alert view
            }
        });

        // Display the dialog
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalDeleteShown");
    }

    private void showDialogDeleteMyDataConfirmPage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Force Close App");
        builder.setMessage("Your data will be deleted within 30 days.");

        builder.setCancelable(false);

        // Display the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalDeleteConfirmShown");
    }

    private void showDataZipCodeCheck() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Data Options");
        builder.setMessage("Please enter your zip code to see relevant data options.");

        // Set up the input
        final EditText input = new EditText(TOSApplication.getAppContext());
        // Specify the type of input expected -- PlainText (e.g. "a").
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextColor(Color.DKGRAY);
        builder.setView(input);

        builder.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String textEntered = input.getText().toString();
                if (Common.SHOW_DEBUG_LOGS())
                    Log.d("DEVELOPER", "TOSLegal: Text Entered " + textEntered);

                boolean onlyNums = textEntered.matches("\\d+");


                if (onlyNums && textEntered.length() == 5) {
                    // California zip code range
                    boolean inRange = (Integer.parseInt(textEntered) >= 90000 && Integer.parseInt(textEntered) <= 96199);
                    if (inRange) {
                        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Valid California zip code");
                        TOSAnalytics.getInstance().sendEvent("cLegalDataValidZip");
                        showDialogData();
                    } else {
                        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Invalid Zip Code");
                        TOSAnalytics.getInstance().sendEvent("cLegalDataInvalidZip");
                        showDataOptionsNoOptionsForZip();
                    }
                } else {
                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal: Invalid Zip Code");
                    TOSAnalytics.getInstance().sendEvent("cLegalDataInvalidZip");
                    showDataOptionsNoOptionsForZip();
                }
            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing here, just close the alert view
            }
        });

        // Display the dialog
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalZipCodeCheckShown");
    }

    private void showDialogGDPRConsentStatus() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("GDPR Consent Status");

        builder.setMessage("Consent granted: " + (gdprNotApplicableOrConsentGrantedForAds() ? "yes" : "no"));

        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing here, just close the alert view
            }
        });

        // Display the dialog
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalGDPRConsentStatusShown");
    }

    private void showDialogDoNotSellStatus() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Do Not Sell");
        builder.setMessage("Do Not Sell My Data Status: " + (doNotSell ? "Enabled" : "Disabled"));

        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doNotSell = true;
                TOSUniques.getInstance().enableDoNotSell();
                saveState();
                TOSAnalytics.getInstance().sendEventOnce("cLegalDoNotSellEnabled");
            }
        });

        builder.setNegativeButton("Disable", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doNotSell = false;
                TOSUniques.getInstance().disableDoNotSell();
                saveState();
                TOSAnalytics.getInstance().sendEventOnce("cLegalDoNotSellDisabled");
            }
        });

        // Display the dialog
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalDoNotSellShown");
    }

    private void showDataOptionsNoOptionsForZip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("No Options");
        builder.setMessage("There are currently no data options in your area.");

        builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Display the dialog
        builder.create().show();
        TOSAnalytics.getInstance().sendEventOnce("cLegalNoOptionsForZipShown");
    }
}
