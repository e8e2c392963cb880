/*
 * Runs app-wide startup and lifecycle bookkeeping for analytics, consent, attribution and ad SDKs
 * from one lazily created singleton. The application's create hook sets the first-launch flags,
 * builds and migrates the helper singletons, and starts AppsFlyer with this object as its
 * conversion listener. The main activity's create and start hooks then set up the non-ad SDKs,
 * hand off to ad SDK setup, and decide whether a new session begins. That decision depends on the
 * gap since latestMainActivityOnStopTimestamp, which is held in TOSAnalytics. A one-second Handler
 * timer fires usage milestones while the activity is started, and one shared preferences editor
 * carries flags across launches.
 */
package com.elvenor.helpers;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBLogLevel;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.elvenor.solitaireGP.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implementing AppsFlyerConversionListener lets mainApplicationOnCreate pass this singleton to
 * AppsFlyer's init, so the attribution callbacks at the bottom of the class run on this same
 * instance and share its preferences editor.
 */
public class TOSLifecycle implements AppsFlyerConversionListener {

    // Singleton pattern
    private static volatile TOSLifecycle sSoleInstance;


    /**
     * Microsecond timestamp written at the end of lifecycleOnStop. It is null until the first
     * process-level stop.
     */
    public Long latestLifecycleOnStopTimestamp;

    /**
     * Microsecond time of the latest main activity start, first seeded in mainApplicationOnCreate.
     * cSecSinceActive measures from here, so mainActivityOnStop banks the seconds elapsed since
     * this point.
     */
    public Long cActivityOnStartTimestamp;

    /**
     * Counts mainActivityOnStart calls since mainActivityOnCreate. A value of 1 means the start that
     * follows the creation.
     */
    public Integer postLaunchLifecycleOnStartCount;

    /**
     * Set in mainApplicationOnCreate. It is true only when the alreadyHadFirstSession preference
     * is missing and TOSUniques also reports a first open.
     */
    public boolean isFirstLaunch; // first time the app was ever opened

    public boolean coldLaunchSession; // is set to false once lifecycleOnStop has been called

    @TOSExcludeFromGson
    private SharedPreferences prefs;

    @TOSExcludeFromGson
    private SharedPreferences.Editor editor;

    /**
     * True whenever the alreadyHadFirstSession preference was missing at application start,
     * including for users who opened the app before. Combined with a false isFirstLaunch, it
     * selects the migration path in initHelpersAndMigrateIfNeeded.
     */
    public boolean isFirstTOSSDKLaunch;

    /**
     * Posts itself to whatever Handler is in delegateTimerHandler at run time. mainActivityOnStart
     * must therefore create that handler before the first post, and mainActivityOnStop removes its
     * callbacks to end the chain.
     */
    private Runnable delegateTimerRunnable = new Runnable() {
        public void run() {
            // Re-post itself so it keeps running every second.
            delegateTimerHandler.postDelayed(delegateTimerRunnable, 1000);
            // The next tick is scheduled before the work runs, so ticks stay about one second
            // apart however long delegateTimerRunMethod takes, as long as it finishes within the
            // second.
            delegateTimerRunMethod();
        }
    };


    /**
     * Null while the main activity is stopped. The no-argument Handler constructor binds to the
     * looper of the thread that runs mainActivityOnStart.
     */
    @TOSExcludeFromGson
    private Handler delegateTimerHandler;

    /**
     * Lets the body of initAdSDKsForApp run once per process. It is set before any SDK call, so a
     * second call returns early even while the first call's mediator initialisation is still
     * pending.
     */
    @TOSExcludeFromGson
    public boolean initAdSDKsForAppExecuted;

    // Singleton pattern
    private TOSLifecycle() {
        // Throws if an instance already exists, so getInstance stays the only way to obtain the
        // object. The check runs before any default is set.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        else { // Set defaults.
            this.coldLaunchSession = true;
            this.postLaunchLifecycleOnStartCount = 0;
            // Every preference write in this class goes through this single editor. Values staged
            // by one method are therefore persisted by whichever later apply or commit runs on it.
            // TOSApplication must supply its shared preferences before the first getInstance call.
            this.prefs = TOSApplication.getSharedPrefs();
            this.editor = this.prefs.edit();
        }
    }

    /**
     * Double-checked locking. The volatile field lets the unsynchronised first check see a fully
     * built instance. The second check inside the lock stops two threads that both saw null from
     * each constructing one.
     */
    public static TOSLifecycle getInstance() {
        if (sSoleInstance == null) { // if there is no instance available... create new one
            synchronized (TOSLifecycle.class) {
                if (sSoleInstance == null) sSoleInstance = new TOSLifecycle();
            }
        }
        return sSoleInstance;
    }

    /**
     * Application-level start, run before the activity hooks. It decides the launch flags, builds
     * the helper singletons, assesses consent, creates IDs, and starts AppsFlyer. The order
     * matters: migration reads both launch flags, and the AppsFlyer anonymisation choice reads
     * consent that assessConsentRequirements has just evaluated.
     */
    public void mainApplicationOnCreate() {

        if (Common.SHOW_DEBUG_LOGS())
            Log.d("DEVELOPER","TOSLifecycle - mainApplicationOnCreate");

        // Seeds the start anchor so cSecSinceActive has a value even before mainActivityOnStart
        // first runs.
        this.cActivityOnStartTimestamp = Common.NOW_MICROS();

        if (this.prefs.getBoolean("alreadyHadFirstSession",false)) { // This is NOT a first launch ever
            this.isFirstLaunch = false;
            this.isFirstTOSSDKLaunch = false;
        }
        else { // First launch with the TOS SDK
            // The TOSUniques check tells a brand-new install (isFirstLaunch true) apart from an
            // existing install opening with this SDK for the first time (false). Both cases set
            // isFirstTOSSDKLaunch to true.
            if (TOSUniques.isFirstOpenOnlyUseInTOSLifecycleMainApplicationOnCreateMethod())
                this.isFirstLaunch = true;
            else this.isFirstLaunch = false;

            // The flag is persisted asynchronously by apply. The in-memory fields already hold the
            // decision for the rest of this process.
            this.editor.putBoolean("alreadyHadFirstSession",true);
            this.editor.apply();
            this.isFirstTOSSDKLaunch = true;
        }

        // Must follow the flag decisions above, because migration runs only when isFirstLaunch is
        // false and isFirstTOSSDKLaunch is true.
        this.initHelpersAndMigrateIfNeeded();

        // Consent requirements are evaluated here, before
        // gdprNotApplicableOrConsentGrantedForAttrAndAnalytics is read for the AppsFlyer
        // anonymisation choice below.
        TOSLegal.getInstance().assessConsentRequirements();

        TOSAnalytics.getInstance().makeAndSetIdsAndGroups();

        if (Common.SHOW_DEBUG_LOGS()) {
            AppsFlyerLib.getInstance().setDebugLog(true);
        }
        // Passing this as the listener routes onConversionDataSuccess, onConversionDataFail and
        // the other callbacks to this singleton. The developer key comes from string resources.
        AppsFlyerLib.getInstance().init(TOSApplication.getAppContext().getString(R.string.af_dev_key), this, TOSApplication.getAppContext());

        // Anonymised tracking is turned on only when GDPR applies and attribution and analytics
        // consent is missing. start is called afterwards, so this setting is in place before
        // tracking begins.
        if (TOSLegal.getInstance().gdprNotApplicableOrConsentGrantedForAttrAndAnalytics()) {
            AppsFlyerLib.getInstance().anonymizeUser(false);
        } else {
            AppsFlyerLib.getInstance().anonymizeUser(true);
        }

        AppsFlyerLib.getInstance().start(TOSApplication.getAppContext());
    }

    /**
     * Main activity creation path. It resets the start counter, clears the ad session data if a
     * session will start, initialises SDKs, and refreshes consent and ID groups. It then seeds
     * first-launch data, may start a session, and sends the launch events. Because the session
     * check runs here, the first mainActivityOnStart that follows (counter at 1) skips its own
     * check.
     */
    public void mainActivityOnCreate() {

        if (Common.SHOW_DEBUG_LOGS())
            Log.d("DEVELOPER","TOSLifecycle - mainActivityOnCreate");

        // The start that follows this creation is skipped: the 30-minute rule is applied here
        this.postLaunchLifecycleOnStartCount = 0;

        // Do this first before anything else so that all calls have adalytics general data
        // available.
        if (this.shouldStartNewSession()) {
            // Cleared here, before any event is sent. startNewSessionIfAppropriate therefore
            // clears it again only when the start counter is above 1, meaning on a later start
            // rather than this launch.
            TOSAdalytics.getInstance().adSessionGeneralData = new HashMap<>();
        }

        // initNonAdSDKsForApp ends by calling initAdSDKsForApp. That call returns without doing
        // anything until cTermsAndPrivacyAccepted is true.
        this.initNonAdSDKsForApp(); // Must init SDKs before sendEvent

        TOSLegal.getInstance().updateConsentStatusAndFormsIfApplicable();

        // Re-evaluate ID groups, since consent may have changed
        TOSAnalytics.getInstance().setTosIdAndGroupsProperties();

        // On a first-ever launch, the install time and previous-session-end time are both seeded
        // with now. saveState is called before the session rollover below reads them.
        if (this.isFirstLaunch) {
            if (Common.SHOW_DEBUG_LOGS())
                Log.d("DEVELOPER","TOSLifecycle - first launch!");

            TOSAnalytics.getInstance().installTimestamp = Common.NOW_MICROS();
            TOSAnalytics.getInstance().previousSeshEndTimestamp = Common.NOW_MICROS();
            TOSUniques.getInstance().firstSeshSDKsInitialized();

            // These hard-coded install version values match the lastLaunchVersion string written
            // below.
            TOSAnalytics.getInstance().firstInstallVersionCode = 19;
            TOSAnalytics.getInstance().firstInstallVersion = "2.1";

            TOSAnalytics.getInstance().saveState();

        }
        // A first-ever launch always has this flag set too, so in that case both TOSUniques
        // first-session hooks run, one after the other.
        if (isFirstTOSSDKLaunch) {
            TOSUniques.getInstance().firstTOSSDKSeshSDKsInitialized();
        }

        // With no recorded main activity stop, or a gap above the minimum, this increments the
        // session count and sends the session, daily and return events.
        this.startNewSessionIfAppropriate();


        // Send cAppUpdated when the version differs from the last launched one
        String lastLaunchVersion = this.prefs.getString("lastLaunchVersion", "not_set");
        // Any stored value other than the current version string sends cAppUpdated. The not_set
        // default on a brand-new install counts, so a new install sends it as well.
        if (!lastLaunchVersion.equals("2.1")){
            TOSAnalytics.getInstance().sendEvent("cAppUpdated");
        }

        // This value is only staged on the shared editor. It is persisted by the next apply or
        // commit made through that editor elsewhere in this class.
        this.editor.putString("lastLaunchVersion", "2.1");

        // Sent on every main activity creation, after any session-start events from this call.
        TOSAnalytics.getInstance().sendEvent("cColdLaunch");

    }

    /**
     * When shouldStartNewSession holds, rolls the session counters over and sends the daily,
     * lifetime-day, return and install-age events, ending with cSessionStart; otherwise it does
     * nothing. previousSeshStartTimestamp is read before it is overwritten with now, so every
     * comparison against the previous session must stay above that assignment.
     */
    private void startNewSessionIfAppropriate() {

        // A single timestamp serves the whole rollover, so every comparison and the stored start
        // time agree.
        long nowT = Common.NOW_MICROS();

        if (this.shouldStartNewSession()) {
            if (Common.SHOW_DEBUG_LOGS())
                Log.d("DEVELOPER","TOSLifecycle - starting new session");
            // Set first things for new session
            TOSAnalytics.getInstance().cLTSeshCount++;

            // The finished session's active seconds are added to the lifetime bank before the
            // session bank is zeroed. Swapping these two steps would lose that session's time.
            TOSAnalytics.getInstance().lifetimeSecondsActiveBank = TOSAnalytics.getInstance().lifetimeSecondsActiveBank.add(
                TOSAnalytics.getInstance().seshSecondsActiveBank
            );

            // Set before the daily and return events are sent below.
            TOSAnalytics.getInstance().cSeshStartTimestamp = nowT;

            TOSAnalytics.getInstance().seshSecondsActiveBank = BigDecimal.ZERO;

            // On the launch path, mainActivityOnCreate has already cleared this map, so only a
            // later start (counter above 1) clears it here.
            if (this.postLaunchLifecycleOnStartCount > 1) TOSAdalytics.getInstance().adSessionGeneralData = new HashMap<>();

            // Send: cDailyOpen / cDailyOpenTodayAndYest / cDailyOpenUTC / cDailyOpenTodayAndYestUTC

            Date nowD = new Date(nowT / 1000);
            // The stored timestamps are in microseconds, and dividing by 1000 gives the
            // milliseconds that Date expects.
            Date pSeshD = new Date(TOSAnalytics.getInstance().previousSeshStartTimestamp / 1000);

            // Get device's time zone
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Days are compared as yyyy-MM-dd strings in the device time zone, so what counts is a
            // change of calendar day, not 24 elapsed hours. For example, a session at 23:50
            // followed by one at 00:10 counts as a new day.
            sdf.setTimeZone(TimeZone.getDefault());
            String pSeshDayStartForTodayStartTZ = sdf.format(pSeshD);

            // Get date for yesterday
            Calendar calendar = Calendar.getInstance();
            // Yesterday is now minus one calendar day in the default zone. If the previous
            // session's day string equals yesterday's, the two sessions were on consecutive days.
            calendar.setTime(new Date(nowT / 1000));
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            Date yestD = calendar.getTime();

            // Get device's time zone daily launch events:
            // - cDailyOpen
            // - cDailyOpenTodayAndYest
            if (!pSeshDayStartForTodayStartTZ.equals(sdf.format(nowD))) {
                // cDaysActive rises once per new local day that has a session, not once per
                // session.
                TOSAnalytics.getInstance().cDaysActive++;
                TOSAnalytics.getInstance().sendEvent("cDailyOpen");
                if (pSeshDayStartForTodayStartTZ.equals(sdf.format(yestD))) {
                    TOSAnalytics.getInstance().sendEvent("cDailyOpenTodayAndYest");
                }
            }

            // Get UTC time zone
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The same formatter is reused with UTC, so the local and UTC day counts can differ
            // near midnight. For example, at 01:00 local time in UTC+2 it is still the previous
            // day in UTC.
            String nowDayStartForTodayUTC = sdf.format(nowD);
            String pSeshDayStartForTodayUTC = sdf.format(pSeshD);

            // Get UTC daily launch events:
            // - cDailyOpenUTC
            // - cDailyOpenTodayAndYestUTC
            if (!nowDayStartForTodayUTC.equals(pSeshDayStartForTodayUTC)) {
                TOSAnalytics.getInstance().cDaysActiveUTC++;
                TOSAnalytics.getInstance().sendEvent("cDailyOpenUTC");
                if (pSeshDayStartForTodayUTC.equals(sdf.format(yestD))) {
                    TOSAnalytics.getInstance().sendEvent("cDailyOpenTodayAndYestUTC");
                }
            }


            // Send cLTDaysActive for predetermined cLTDaysActiveUTC values
            List<Integer> cLTDaysActiveSteps = new ArrayList<>(Arrays.asList(
                1,
                2,
                3,
                5,
                7,
                14,
                30,
                60,
                75,
                90,
                120,
                180,
                365,
                730
            ));

            // The event name is built from the UTC active-day count, and it is sent only when that
            // count is one of the listed steps. For example, the seventh UTC day sends
            // cLTDaysActive7, while the eighth sends nothing.
            if (cLTDaysActiveSteps.contains(TOSAnalytics.getInstance().cDaysActiveUTC)) {
                String eventString = "cLTDaysActive" + TOSAnalytics.getInstance().cDaysActiveUTC;
                TOSAnalytics.getInstance().sendEventOnce(eventString);
            }


            // Get time since last session started (seconds)
            long timeSincePreviousSeshStartSeconds = (nowT - TOSAnalytics.getInstance().previousSeshStartTimestamp) / 1000000;

            // Only if second session or more, send re-launch events based on time since previous
            // session start:
            // - cReturned24
            // - cReturned48
            // - cReturned72
            // - cReturned168
            // - cReturned336
            // - cReturned720
            if (TOSAnalytics.getInstance().cLTSeshCount > 1) { // Only if second session or more
                // The thresholds are strict and cumulative, and they measure from the previous
                // session's start, not its end. A 100,000-second gap sends only cReturned24; an
                // 8-day gap (691,200 seconds) sends cReturned24, cReturned48, cReturned72 and
                // cReturned168.
                if (timeSincePreviousSeshStartSeconds > 86400)
                    TOSAnalytics.getInstance().sendEvent("cReturned24");
                if (timeSincePreviousSeshStartSeconds > 172800)
                    TOSAnalytics.getInstance().sendEvent("cReturned48");
                if (timeSincePreviousSeshStartSeconds > 259200)
                    TOSAnalytics.getInstance().sendEvent("cReturned72");
                if (timeSincePreviousSeshStartSeconds > 604800)
                    TOSAnalytics.getInstance().sendEvent("cReturned168");
                if (timeSincePreviousSeshStartSeconds > 1209600)
                    TOSAnalytics.getInstance().sendEvent("cReturned336");
                if (timeSincePreviousSeshStartSeconds > 2592000)
                    TOSAnalytics.getInstance().sendEvent("cReturned720");
            }



            // Set installTimestamp if not already set
            if (TOSAnalytics.getInstance().installTimestamp == null)
                TOSAnalytics.getInstance().installTimestamp = nowT;


            // Set previousSeshEndTimestamp if not already set
            if (TOSAnalytics.getInstance().previousSeshEndTimestamp == null)
                TOSAnalytics.getInstance().previousSeshEndTimestamp = nowT;


            // Overwritten only after the daily and return comparisons above have used the old
            // value.
            TOSAnalytics.getInstance().previousSeshStartTimestamp = nowT;

            // Get time since app install
            long timeSinceInstallSeconds = (nowT - TOSAnalytics.getInstance().installTimestamp) / 1000000;


            // The install-age windows overlap. At 150,000 seconds after install (about 41.7
            // hours), cOpenAfter24, cOpenBetween24And48 and cOpenBetween24And168 all qualify,
            // while cOpenBetween144And168 does not.
            if (TOSAnalytics.getInstance().cLTSeshCount > 1) { // Only if second session or more
                // Send first post install open within X hours event:
                if (timeSinceInstallSeconds <= 86400)
                    TOSAnalytics.getInstance().sendEventOnce("cOpenWithin24");
                else
                    TOSAnalytics.getInstance().sendEventOnce("cOpenAfter24");
                if (timeSinceInstallSeconds > 86400 && timeSinceInstallSeconds <= 172800)
                    TOSAnalytics.getInstance().sendEventOnce("cOpenBetween24And48");
                if (timeSinceInstallSeconds > 86400 && timeSinceInstallSeconds <= 604800)
                    TOSAnalytics.getInstance().sendEventOnce("cOpenBetween24And168");
                // 604800 - 86400 = 518400, so this window covers the seventh day after install,
                // from 144 to 168 hours.
                if (timeSinceInstallSeconds > (604800 - 86400) && timeSinceInstallSeconds <= 604800)
                    TOSAnalytics.getInstance().sendEventOnce("cOpenBetween144And168");
                if (timeSinceInstallSeconds > 604800) {
                    TOSAnalytics.getInstance().sendEventOnce("cOpenAfter168");
                    // Qualifies only when the second-ever session is also the first one more than
                    // seven days after install.
                    if (TOSAnalytics.getInstance().cLTSeshCount == 2)
                        TOSAnalytics.getInstance().sendEventOnce("cOpen2ndAfter168");
                }
            }



            // Lastly, send cSessionStart
            TOSAnalytics.getInstance().sendEvent("cSessionStart");

            // Runs last in the rollover, after cSessionStart has been sent.
            TOSUniques.getInstance().handleStartOfSession();

        }
    }

    /**
     * Only logs. The process-level start does no bookkeeping here, unlike lifecycleOnStop.
     */
    public void lifecycleOnStart() {

        if (Common.SHOW_DEBUG_LOGS())
            Log.d("DEVELOPER","TOSLifecycle - lifecycleOnStart");

    }

    /**
     * Runs on each main activity start. It bumps the start counter, refreshes ID properties and
     * consent, resets the active-time anchor, and may start a session. It then restarts the
     * one-second usage timer and runs it once immediately.
     */
    public void mainActivityOnStart() {

        if (Common.SHOW_DEBUG_LOGS())
            Log.d("DEVELOPER","TOSLifecycle - mainActivityOnStart");

        // Counter sequence: create sets 0, the first start makes it 1, and each later start raises
        // it further.
        this.postLaunchLifecycleOnStartCount++;

        TOSAnalytics.getInstance().setTosIdAndGroupsProperties();


        TOSLegal.getInstance().onStartFromTOSLifecycle();

        // Reset before the session check and the timer start. mainActivityOnStop later adds the
        // seconds elapsed from here to the session bank.
        this.cActivityOnStartTimestamp = Common.NOW_MICROS();

        // For example: create, then start (count 1, skipped because creation already checked),
        // then stop, then start (count 2, checked against the stop time).
        if (this.postLaunchLifecycleOnStartCount > 1) this.startNewSessionIfAppropriate();

        TOSAdHelper.getInstance().handleMainActivityOnStart();

        // Restart the timed analytics on foregrounding
        if (this.delegateTimerHandler != null) delegateTimerHandler.removeCallbacksAndMessages(null);
        // Initialize delegateTimerHandler
        this.delegateTimerHandler = new Handler();
        // Now finally delegate the timer runnable to the handler
        delegateTimerHandler.postDelayed(delegateTimerRunnable, 1000);
        // Do an initial run method now that we have set up the calls for 1 second after this call.
        this.delegateTimerRunMethod();

        // Both are sent after the timer's first immediate run has handled the current session
        // time.
        TOSAnalytics.getInstance().sendEventOnce("cUsage0Seconds");
        TOSAnalytics.getInstance().sendEventOnce("cFirstOpen");


    }

    /**
     * Resume only logs; all timing is tied to start and stop instead.
     */
    public void mainActivityOnResume() {

        if (Common.SHOW_DEBUG_LOGS())
            Log.d("DEVELOPER","TOSLifecycle - mainActivityOnResume");

    }

    /**
     * Pause only logs, like resume.
     */
    public void mainActivityOnPause() {

        if (Common.SHOW_DEBUG_LOGS())
            Log.d("DEVELOPER","TOSLifecycle - mainActivityOnPause");

    }

    /**
     * Ends the timer and banks this visible period. The seconds since cActivityOnStartTimestamp
     * are added to seshSecondsActiveBank, and the stop time is saved for shouldStartNewSession's
     * gap test on the next start.
     */
    public void mainActivityOnStop() {

        if (Common.SHOW_DEBUG_LOGS())
            Log.d("DEVELOPER","TOSLifecycle - mainActivityOnStop");

        // Pause timed analytics on backgrounding
        if (this.delegateTimerHandler != null) {
            // Removing all callbacks and dropping the handler ends the self-posting runnable. The
            // next start builds a fresh handler.
            delegateTimerHandler.removeCallbacksAndMessages(null);
            this.delegateTimerHandler = null;
        }

        // Keep a tally of the bank of the seconds this session has been active
        TOSAnalytics.getInstance().seshSecondsActiveBank = TOSAnalytics.getInstance().seshSecondsActiveBank.add(this.cSecSinceActive());

        // shouldStartNewSession compares against this timestamp, not
        // latestLifecycleOnStopTimestamp.
        TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp = Common.NOW_MICROS();

    }

    /**
     * Process-level stop. It forwards to each helper singleton's stop handler in a fixed order,
     * then marks the cold launch session as over and records the time.
     */
    public void lifecycleOnStop() {

        if (Common.SHOW_DEBUG_LOGS())
            Log.d("DEVELOPER","TOSLifecycle - lifecycleOnStop");

        TOSUniques.getInstance().handleLifecycleOnStop();

        TOSAdHelper.getInstance().handleLifecycleOnStop();

        TOSAdalytics.getInstance().handleLifecycleOnStop();

        TOSLegal.getInstance().handleLifecycleOnStop();

        TOSAnalytics.getInstance().handleLifecycleOnStop();

        // Only the constructor sets this flag to true, so it stays false for the rest of the
        // process.
        this.coldLaunchSession = false;

        this.latestLifecycleOnStopTimestamp = Common.NOW_MICROS();

    }

    /**
     * Only the ad helper is notified when the activity is destroyed.
     */
    public void mainActivityOnDestroy() {

        if (Common.SHOW_DEBUG_LOGS())
            Log.d("DEVELOPER","TOSLifecycle - mainActivityOnDestroy");

        TOSAdHelper.getInstance().handleMainActivityOnDestroy();

    }

    /**
     * True when no main activity stop has been recorded, or when the gap in whole seconds exceeds
     * MIN_MINUTES_BETWEEN_SESSIONS * 60. Integer division truncates: with a constant of 30, a gap
     * of 1800.9 seconds becomes 1800, which does not start a session.
     */
    private boolean shouldStartNewSession() {
        return TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp == null || (Common.NOW_MICROS() - TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp) / 1000000 > TOSSDKConstants.MIN_MINUTES_BETWEEN_SESSIONS * 60;
    }

    /**
     * Creates the helper singletons. For an existing user opening with this SDK for the first
     * time, it first moves their old saved JSON aside: the old keys are copied to preTosSdk keys
     * and then blanked, so blank strings are what those keys hold when the singletons are
     * constructed. The captured strings are then handed to TOSUniques.migrateToTosSdk.
     */
    public void initHelpersAndMigrateIfNeeded() {

        // Saved state of the helpers from before the tos-sdk
        String jsonTOSAnalytics = "";
        // These stay empty when no migration runs; empty is also the getString default for a
        // missing key.
        String jsonTOSUniques = "";
        String jsonTOSLegal = "";

        if (!this.isFirstLaunch && this.isFirstTOSSDKLaunch) {

            if (Common.SHOW_DEBUG_LOGS())
                Log.d("DEVELOPER","TOSLifecycle - Migrating old helpers to tos-sdk");

            final String TOSAnalyticsPrefsKey = "Analytics-sSoleInstance-Object";
            final String TOSUniquesPrefsKey = "TOSUniques-sSoleInstance-Object";
            final String TOSLegalPrefsKey = "TOSLegal-sSoleInstance-Object";

            jsonTOSAnalytics = this.prefs.getString(TOSAnalyticsPrefsKey, "");
            jsonTOSUniques = this.prefs.getString(TOSUniquesPrefsKey, "");
            jsonTOSLegal = this.prefs.getString(TOSLegalPrefsKey, "");


            this.editor.putString("preTosSdkAnalytics-sSoleInstance-Object", jsonTOSAnalytics);
            this.editor.putString("preTosSdkUniques-sSoleInstance-Object", jsonTOSUniques);
            this.editor.putString("preTosSdkLegal-sSoleInstance-Object", jsonTOSLegal);

            this.editor.putString(TOSAnalyticsPrefsKey, "");
            this.editor.putString(TOSUniquesPrefsKey, "");
            this.editor.putString(TOSLegalPrefsKey, "");

            // commit writes synchronously and returns once the edits are stored, unlike apply,
            // which is used elsewhere in this class.
            this.editor.commit();

        }

        // Create the singletons, which initialise from saved or new state
        TOSUniques.getInstance();
        // Creation order is TOSUniques, TOSLegal, TOSAnalytics, then TOSAdalytics. migrateToTosSdk
        // runs only after all four exist.
        TOSLegal.getInstance();
        TOSAnalytics.getInstance();
        TOSAdalytics.getInstance();

        if (!this.isFirstLaunch && this.isFirstTOSSDKLaunch) {
            // Receives the three old JSON strings that were captured before the keys were blanked.
            TOSUniques.getInstance().migrateToTosSdk(jsonTOSAnalytics, jsonTOSUniques, jsonTOSLegal);
        }

    }

    /**
     * Under a Firebase Performance trace, applies do-not-sell and consent settings to the
     * analytics and attribution SDKs and sets the AppsFlyer ID as a Firebase user property. It
     * also starts remote control, and logs a deep-link launch if the activity intent carries a
     * data URI. It then hands off to initAdSDKsForApp.
     */
    private void initNonAdSDKsForApp() {

        if (Common.SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER","TOSLifecycle - initNonAdSDKsForApp");
            Log.d("DEVELOPER", "TOSLifecycle - gdprNotApplicableOrConsentGrantedForAttrAndAnalytics: " + TOSLegal.getInstance().gdprNotApplicableOrConsentGrantedForAttrAndAnalytics());
        }

        Trace initNonAdSDKsForApp = FirebasePerformance.getInstance().newTrace("initNonAdSDKsForApp");
        initNonAdSDKsForApp.start();


        // ATTRIBUTION DATA PROVIDERS CODE START
        if (TOSLegal.getInstance().doNotSell) {
            TOSUniques.getInstance().enableDoNotSell();
        } else {
            TOSUniques.getInstance().disableDoNotSell();
        }


        // Built from the activity context and stored on TOSAnalytics, where later logEvent and
        // setUserProperty calls in this class use it.
        TOSAnalytics.getInstance().mFirebaseAnalytics = FirebaseAnalytics.getInstance(TOSApplication.getActivityContext());

        if (TOSLegal.getInstance().gdprNotApplicableOrConsentGrantedForAttrAndAnalytics()) { // GDPR does not apply or user has consented
            TOSAnalytics.getInstance().mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        } else {
            TOSAnalytics.getInstance().mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }


        // Links Firebase analytics to the AppsFlyer user ID. AppsFlyer was initialised in
        // mainApplicationOnCreate, before this runs.
        TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("AF_ID", AppsFlyerLib.getInstance().getAppsFlyerUID(TOSApplication.getAppContext()));


        TOSUniques.getInstance().initRemoteControl();


        if (TOSLegal.getInstance().doNotSell) {
            TOSUniques.getInstance().enableDoNotSell();
        } else {
            TOSUniques.getInstance().disableDoNotSell();
        }

        // Enable Facebook if GDPR does not apply or consent was granted, else disallow
        if (TOSLegal.getInstance().gdprNotApplicableOrConsentGrantedForAttrAndAnalytics()) {
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
            FacebookSdk.setAutoLogAppEventsEnabled(true);

        } else {
            FacebookSdk.setAdvertiserIDCollectionEnabled(false);
            FacebookSdk.setAutoLogAppEventsEnabled(false);
        }

        // ATTRIBUTION DATA PROVIDERS CODE END

        // Deep Link logging, if contains one...
        String intentDataString = TOSApplication.getActivityContext().getIntent().getDataString();
        // Only a launch whose intent has a data URI logs cDeepLinkLaunch, to both Firebase and
        // AppsFlyer. Session params are added after the unique ones, so on a key clash the session
        // values win. The URI itself is cut by limitStrTo100.
        if (intentDataString != null) {
            Map<String, Object> paramsMap = new HashMap<>();
            Map<String,Object> tosSessionMap = TOSAnalytics.getInstance().TOSAnalyticsEventParams();
            paramsMap.putAll(TOSUniques.getInstance().uniqueAdalytics2EventParams());
            paramsMap.putAll(tosSessionMap);
            paramsMap.put("cIntentDataString", TOSUtilities.limitStrTo100(intentDataString));
            TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cDeepLinkLaunch", TOSUtilities.analyticsMapToBundle(paramsMap));
            TOSAnalytics.getInstance().sendAfEvent("cDeepLinkLaunch", paramsMap);
        }

        TOSUniques.getInstance().initUniqueNonAdSDKs();

        // Stop the trace
        initNonAdSDKsForApp.stop();

        // Sent after the trace stops, so sending this event is outside the measured time.
        TOSAnalytics.getInstance().sendEvent("cInitNonAdSDKsForApp");

        // Ad SDK setup always comes after the non-ad SDKs, and it may return early if terms and
        // privacy have not been accepted.
        this.initAdSDKsForApp();

    }

    /**
     * Starts the ad SDKs once per process, after terms and privacy are accepted. It picks the
     * mediator from remote config, configures Amazon APS for it, and initialises AppLovin MAX or
     * AdMob. Each mediator's completion callback finishes startup in TOSAdHelper. A call made
     * before acceptance returns without setting the flag, so a later call can still run the setup.
     */
    public void initAdSDKsForApp() {

        if (!TOSLegal.getInstance().cTermsAndPrivacyAccepted) return;

        if (this.initAdSDKsForAppExecuted) return;

        this.initAdSDKsForAppExecuted = true;

        if (Common.SHOW_DEBUG_LOGS()) {
            Log.d("DEVELOPER", "TOSLifecycle - initAdSDKsForApp");
            Log.d("DEVELOPER", "TOSLifecycle - gdprNotApplicableOrConsentGrantedForAds: " + TOSLegal.getInstance().gdprNotApplicableOrConsentGrantedForAds());
        }

        Trace initAdSDKsForApp = FirebasePerformance.getInstance().newTrace("initAdSDKsForApp");
        initAdSDKsForApp.start();

        // Any remote value other than APPLOVIN, compared ignoring case, selects ADMOB.
        if (TOSRemoteConfig.getInstance().mFirebaseRemoteConfig.getString("ads_mediator").equalsIgnoreCase("APPLOVIN")){
            TOSAdHelper.getInstance().mediator = "APPLOVIN";
        }else{
            TOSAdHelper.getInstance().mediator = "ADMOB";
        }

        TOSAnalytics.getInstance().setTosIdAndGroupsProperties();

        TOSUniques.getInstance().initUniqueAdSDKs();

        // APS is registered with the app ID from resources before the mediator-specific MRAID
        // versions and network info are set.
        AdRegistration.getInstance(TOSApplication.getAppContext().getString(R.string.aps_app_id), TOSApplication.getActivityContext());

        // MAX mediation is declared with MRAID 1.0 and 2.0; AdMob is declared with 1.0 through
        // 3.0.
        if (TOSAdHelper.getInstance().mediator.equals("APPLOVIN")) {
            AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0"});
            AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        } else {
            AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
            AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.ADMOB));
        }

        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        // Logging is first turned off, then turned back on at Info level only when SHOW_DEBUG_LOGS
        // is true. The last call decides the result.
        AdRegistration.enableLogging(false);
        if (Common.SHOW_DEBUG_LOGS()) AdRegistration.enableLogging(true, DTBLogLevel.Info);
        AdRegistration.enableTesting(false);

        // Let Firebase know whether ads may be personalised
        TOSLegal.getInstance().setFirebaseAllowAdsPersonalization();


        // The AppLovin path sets verbose logging and the max mediation provider before
        // initializeSdk.
        if (TOSAdHelper.getInstance().mediator.equals("APPLOVIN")) {
            AppLovinSdk.getInstance(TOSApplication.getActivityContext()).getSettings().setVerboseLogging(Common.SHOW_DEBUG_LOGS());
            AppLovinSdk.getInstance(TOSApplication.getActivityContext()).setMediationProvider("max");
            // Initialisation is asynchronous. onSdkInitialized may run after this method has
            // stopped its trace and sent cInitAdSDKsForApp.
            AppLovinSdk.initializeSdk(TOSApplication.getActivityContext(), new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {

                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLifecycle - AppLovin SDK: onSdkInitialized");
                    // A consent value is passed to AppLovin only when GDPR applies; otherwise none
                    // is set.
                    if (TOSLegal.getInstance().cGDPRAppliesString.equals("YES")) {
                        if (TOSLegal.getInstance().gdprNotApplicableOrConsentGrantedForAds()) { // user has consented
                            AppLovinPrivacySettings.setHasUserConsent(true, TOSApplication.getActivityContext());
                        } else { // user needs consent and has not consented
                            AppLovinPrivacySettings.setHasUserConsent(false, TOSApplication.getActivityContext());
                        }
                    }


                    if (TOSLegal.getInstance().doNotSell) {
                        TOSUniques.getInstance().enableDoNotSell();
                    } else {
                        TOSUniques.getInstance().disableDoNotSell();
                    }


                    // Both mediator paths end in finishMediatorInitAndStartup, after do-not-sell
                    // has been reapplied.
                    TOSAdHelper.getInstance().finishMediatorInitAndStartup();
                }
            });


        }else {
            // The AdMob path uses MobileAds.initialize, whose completion listener runs
            // asynchronously, like the AppLovin one.
            MobileAds.initialize(TOSApplication.getActivityContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                    if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLifecycle - AdMob SDK: onInitializationComplete");


                    // Log the Mediation Adapter status.
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    // Adapter statuses are logged on every run, not only when SHOW_DEBUG_LOGS is
                    // true.
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        Log.d("DEVELOPER", String.format(
                                "TOSLifecycle - AdMob SDK: Adapter name: %s, Description: %s, Latency: %d",
                                adapterClass, status.getDescription(), status.getLatency()));
                    }

                    if (TOSLegal.getInstance().doNotSell) {
                        TOSUniques.getInstance().enableDoNotSell();
                    } else {
                        TOSUniques.getInstance().disableDoNotSell();
                    }

                    TOSAdHelper.getInstance().finishMediatorInitAndStartup();

                }
            });
        }


        // Stop the trace
        initAdSDKsForApp.stop();

        // Sent right after the trace stops, whether or not the mediator callback has run yet.
        TOSAnalytics.getInstance().sendEvent("cInitAdSDKsForApp");

    }

    /**
     * Runs on every one-second tick and once immediately on each start. It works from
     * TOSAnalytics.cLTSeshTime and stores the last value it handled in preferences, so two calls
     * that see the same value do the work only once.
     */
    private void delegateTimerRunMethod() {

        // Only run once for a given lifetime session time value
        long seshTimeLatestTimeFiredFor = this.prefs.getLong("latestcLTSeshTimeFiredFor", -1L);
        Long latestCurrentSeshTime = TOSAnalytics.getInstance().cLTSeshTime();
        // The Long value is unboxed for this comparison, so equal numbers match.
        if (seshTimeLatestTimeFiredFor == latestCurrentSeshTime) return;
        // Recorded before any event is sent for this value.
        this.editor.putLong("latestcLTSeshTimeFiredFor", latestCurrentSeshTime);

        // Send other timed analytics events
        if ((latestCurrentSeshTime % 600) == 0) TOSAnalytics.getInstance().sendEvent("cUsageInterval10m");

        // The thresholds are strict. At 11 seconds only cUsage10Seconds qualifies; at 61 seconds
        // the 10, 20, 30 and 60 events all qualify, each through sendEventOnce.
        if ((latestCurrentSeshTime >  10)) TOSAnalytics.getInstance().sendEventOnce("cUsage10Seconds");
        if ((latestCurrentSeshTime >  20)) TOSAnalytics.getInstance().sendEventOnce("cUsage20Seconds");
        if ((latestCurrentSeshTime >  30)) TOSAnalytics.getInstance().sendEventOnce("cUsage30Seconds");
        if ((latestCurrentSeshTime >  60)) TOSAnalytics.getInstance().sendEventOnce("cUsage60Seconds");
        if ((latestCurrentSeshTime >  120)) TOSAnalytics.getInstance().sendEventOnce("cUsage120Seconds");
        if ((latestCurrentSeshTime >  300)) TOSAnalytics.getInstance().sendEventOnce("cUsage300Seconds");
        if ((latestCurrentSeshTime >  600)) TOSAnalytics.getInstance().sendEventOnce("cUsage600Seconds");
        if ((latestCurrentSeshTime >  1800)) TOSAnalytics.getInstance().sendEventOnce("cUsage1800Seconds");
        if ((latestCurrentSeshTime >  3600)) TOSAnalytics.getInstance().sendEventOnce("cUsage3600Seconds");
        if ((latestCurrentSeshTime >  36000)) TOSAnalytics.getInstance().sendEventOnce("cUsage36000Seconds");

        // Refresh stale AdMob interstitials every 30 minutes
        if (latestCurrentSeshTime > 0 && ((latestCurrentSeshTime % 1800) == 0)) {
            // Reached at 1800, 3600 and so on. The greater-than-zero test above keeps a value of 0
            // from matching the modulo.
            TOSAdHelper.getInstance().refreshStaleAMInterstitialsSkipCheck(false);
        }
    }

    // ----- AppsFlyer stuff start
    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {

        // Debug print all the conversion attributes
        for (String attrName : conversionData.keySet()) {
            // Debug-only dump of every key and value that AppsFlyer returned.
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLifecycle - AppsFlyer onInstallConversionDataLoaded: attribute: " + attrName + " = " + conversionData.get(attrName));
        }
        // User conversion AF attribute is_first_launch: 1 true, 0 false, -1 unknown
        String is_first_launch = String.valueOf(conversionData.get("is_first_launch"));
        // Maps is_first_launch to 1, 0 or -1. String.valueOf turns a missing key into the text
        // null, which matches neither word and stays -1. The comparison ignores case, so TRUE
        // gives 1.
        int safe_is_first_launch = -1;
        if (is_first_launch.equalsIgnoreCase("true") || is_first_launch.equalsIgnoreCase("false")) {
            safe_is_first_launch = Boolean.valueOf(is_first_launch) ? 1 : 0;
        }


        // Status strings are compared exactly and case-sensitively. Any other status, or none,
        // skips both branches but still reaches the first-launch logging below.
        if (String.valueOf(conversionData.get("af_status")).equals("Non-organic")) {
            // A missing key becomes the text null through String.valueOf, and that text is what
            // gets stored and sent.
            String mediaSource = String.valueOf(conversionData.get("media_source"));
            String campaign = String.valueOf(conversionData.get("campaign"));
            String afSiteId = String.valueOf(conversionData.get("af_siteid"));
            String afSub1 = String.valueOf(conversionData.get("af_sub1"));
            String afSub2 = String.valueOf(conversionData.get("af_sub2"));
            String afSub3 = String.valueOf(conversionData.get("af_sub3"));
            String afSub4 = String.valueOf(conversionData.get("af_sub4"));
            String afSub5 = String.valueOf(conversionData.get("af_sub5"));

            // These values are only staged on the editor; the apply at the end of this method
            // persists them.
            this.editor.putString("AF_Attr-mediaSource", mediaSource);
            this.editor.putString("AF_Attr-campaign",  campaign);
            this.editor.putString("AF_Attr-siteId",  afSiteId);
            this.editor.putString("AF_Attr-sub1",  afSub1);
            this.editor.putString("AF_Attr-sub2", afSub2);
            this.editor.putString("AF_Attr-sub3", afSub3);
            this.editor.putString("AF_Attr-sub4", afSub4);
            this.editor.putString("AF_Attr-sub5", afSub5);

            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLifecycle - AppsFlyer: This is a non organic install. Media source: " + mediaSource + " Campaign: " + campaign);

            // Shortens the campaign name only for the Firebase user property. The full name still
            // goes into the attribution event.
            String campaignReduced = campaign.replace("Campaign", "C").replace("Solitaire GP", "2");
            // Set Firebase user properties for AppsFlyer media source, campaign and site id
            TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("AF_MEDIA_SOURCE", mediaSource);
            TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("AF_CAMPAIGN", campaignReduced);
            TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("AF_SITE_ID", afSiteId);


            // Send AppsFlyer attribution data once
            if (!this.prefs.getBoolean("Analytics_cAppsFlyerLoadedAttrDataSent", false)) {
                // Guarded by Analytics_cAppsFlyerLoadedAttrDataSent, which is shared with the
                // organic branch. Once either branch sets it, neither logs cAFAttributionData
                // again. Each value is cut by limitStrTo100.
                Map<String, Object> nonOrganicAttrMap = new HashMap<>();

                nonOrganicAttrMap.put("cAFMediaSource", TOSUtilities.limitStrTo100(mediaSource));
                nonOrganicAttrMap.put("cAFCampaign", TOSUtilities.limitStrTo100(campaign));
                nonOrganicAttrMap.put("cAFClickId", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("clickid"))));
                nonOrganicAttrMap.put("cAFSiteId", TOSUtilities.limitStrTo100(afSiteId));
                nonOrganicAttrMap.put("cAFSub1", TOSUtilities.limitStrTo100(afSub1));
                nonOrganicAttrMap.put("cAFSub2", TOSUtilities.limitStrTo100(afSub2));
                nonOrganicAttrMap.put("cAFSub3", TOSUtilities.limitStrTo100(afSub3));
                nonOrganicAttrMap.put("cAFSub4", TOSUtilities.limitStrTo100(afSub4));
                nonOrganicAttrMap.put("cAFSub5", TOSUtilities.limitStrTo100(afSub5));
                nonOrganicAttrMap.put("cAFKeywords", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("af_keywords"))));
                nonOrganicAttrMap.put("cAFClickTime", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("click_time"))));
                nonOrganicAttrMap.put("cAFInstallTime", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("install_time"))));
                nonOrganicAttrMap.put("cAFAgency", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("agency"))));
                nonOrganicAttrMap.put("cAFIsFB", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("is_fb"))));
                nonOrganicAttrMap.put("cAFFBAdId", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("ad_id"))));
                nonOrganicAttrMap.put("cAFFBCampaignId", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("campaign_id"))));
                nonOrganicAttrMap.put("cAFFBAdSet", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("adset"))));
                nonOrganicAttrMap.put("cAFFBAdSetId", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("adset_id"))));
                nonOrganicAttrMap.put("cAFOrigCost", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("orig_cost"))));
                nonOrganicAttrMap.put("cAFCostCentsUSD", TOSUtilities.limitStrTo100(String.valueOf(conversionData.get("cost_cents_USD"))));

                // Stored as the integer 1, 0 or -1 rather than as a string.
                nonOrganicAttrMap.put("cAFIsFirstLaunch", safe_is_first_launch);

                nonOrganicAttrMap.put("TOS_ID", TOSAnalytics.getInstance().tosId);

                TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cAFAttributionData", TOSUtilities.analyticsMapToBundle(nonOrganicAttrMap));

                TOSAnalytics.getInstance().sendAfEvent("cAFAttributionData", nonOrganicAttrMap);

                // Mark the attribution data as sent
                this.editor.putBoolean("Analytics_cAppsFlyerLoadedAttrDataSent", true);

            }


        } else if (String.valueOf(conversionData.get("af_status")).equals("Organic")) {
            // Organic installs store only the media source; the other AF_Attr keys keep whatever
            // they held before.
            this.editor.putString("AF_Attr-mediaSource", "Organic");
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLifecycle - AppsFlyer: This is an organic install.");

            // Set Firebase user properties for AppsFlyer media source, campaign and site id
            TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("AF_MEDIA_SOURCE", "Organic");
            TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("AF_CAMPAIGN", "tos_null");
            TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("AF_SITE_ID", "tos_null");

            // Send AppsFlyer attribution data once
            if (!this.prefs.getBoolean("Analytics_cAppsFlyerLoadedAttrDataSent", false)) {

                // Every attribute is the literal Organic, so this event has the same keys as the
                // non-organic one.
                Map<String, Object> organicAttrMap = new HashMap<>();

                organicAttrMap.put("cAFMediaSource", "Organic");
                organicAttrMap.put("cAFCampaign", "Organic");
                organicAttrMap.put("cAFClickId", "Organic");
                organicAttrMap.put("cAFSiteId", "Organic");
                organicAttrMap.put("cAFSub1", "Organic");
                organicAttrMap.put("cAFSub2", "Organic");
                organicAttrMap.put("cAFSub3", "Organic");
                organicAttrMap.put("cAFSub4", "Organic");
                organicAttrMap.put("cAFSub5", "Organic");
                organicAttrMap.put("cAFKeywords", "Organic");
                organicAttrMap.put("cAFClickTime", "Organic");
                organicAttrMap.put("cAFInstallTime", "Organic");
                organicAttrMap.put("cAFAgency", "Organic");
                organicAttrMap.put("cAFIsFB", "Organic");
                organicAttrMap.put("cAFFBAdId", "Organic");
                organicAttrMap.put("cAFFBCampaignId", "Organic");
                organicAttrMap.put("cAFFBAdSet", "Organic");
                organicAttrMap.put("cAFFBAdSetId", "Organic");
                organicAttrMap.put("cAFOrigCost", "Organic");
                organicAttrMap.put("cAFCostCentsUSD", "Organic");

                organicAttrMap.put("cAFIsFirstLaunch", safe_is_first_launch);

                organicAttrMap.put("TOS_ID", TOSAnalytics.getInstance().tosId);

                TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cAFAttributionData", TOSUtilities.analyticsMapToBundle(organicAttrMap));

                TOSAnalytics.getInstance().sendAfEvent("cAFAttributionData", organicAttrMap);

                // Mark the attribution data as sent
                this.editor.putBoolean("Analytics_cAppsFlyerLoadedAttrDataSent", true);

            }

        }



        // Only a launch that AppsFlyer reports as first logs the load time. cSecondsToLoad is the
        // current session time from TOSAnalytics when this callback arrives. Any other value marks
        // the flag so that nothing is logged later.
        if (safe_is_first_launch == 1) {

            // Log how long the attribution data took to load, once
            if (!this.prefs.getBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", false)) {
                Map<String, Object> timeMap = new HashMap<>();
                timeMap.put("cSecondsToLoad", TOSAnalytics.getInstance().cCurrentSeshTime());
                TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cAppsFlyerLoadedAttrData", TOSUtilities.analyticsMapToBundle(timeMap));
                // Mark this event as logged
                this.editor.putBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", true);
            }

        } else {
            // Not a first launch, so the load time is not logged
            this.editor.putBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", true);
        }



        // One apply persists every edit staged on the shared editor, including edits from other
        // methods that had not yet been applied.
        this.editor.apply();



    }

    /**
     * Shares the Analytics_cAppsFlyerAttrDataTimeLogged flag with the success path, which always
     * sets it. Whichever callback arrives first decides, and a failure that follows any success
     * logs nothing.
     */
    @Override
    public void onConversionDataFail(String errorMessage) {

        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLifecycle - AppsFlyer onInstallConversionDataLoaded:" + "error getting conversion data: " + errorMessage);
        if (!this.prefs.getBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", false)) {
            Map<String, Object> failedMap = new HashMap<>();
            failedMap.put("cSecondsToLoad", TOSAnalytics.getInstance().cCurrentSeshTime());
            failedMap.put("errorMessage", TOSUtilities.limitStrTo100(errorMessage));
            TOSAnalytics.getInstance().mFirebaseAnalytics.logEvent("cAppsFlyerLoadedAttrDataFail", TOSUtilities.analyticsMapToBundle(failedMap));
            this.editor.putBoolean("Analytics_cAppsFlyerAttrDataTimeLogged", true);
            this.editor.apply();
        }
    }

    /**
     * Attribution failures are ignored.
     */
    @Override
    public void onAttributionFailure(String errorMessage) {

    }

    @Override
    public void onAppOpenAttribution(Map<String, String> conversionData) {
        for (String attrName : conversionData.keySet()) {

        }
    }
    // ----- AppsFlyer stuff end



    // utility methods
    public BigDecimal cSecSinceActive() { // Seconds since the main activity last started

        // Division is done on doubles so fractions survive: 2,500,000 microseconds gives 2.5
        // seconds. mainApplicationOnCreate seeds the anchor before any stop can call this.
        double microsSinceActive = Common.NOW_MICROS() - this.cActivityOnStartTimestamp;

        return BigDecimal.valueOf(microsSinceActive / 1000000);
    }
    // end utility methods


}
