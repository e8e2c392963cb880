/*
 * Keeps the solitaire game's per-player statistics in one shared instance, stored as JSON in
 * shared preferences and rebuilt from there on first access. Game code calls newGameStarted and
 * gameWon. These read the current game's values from shared preferences, add a row to the
 * game_history SQLite table, update lifetime, session and streak counters, and send analytics
 * events. The dbGet methods read best times, scores, moves and counts back from that table. Other
 * methods set ad and privacy options in third-party SDKs, and migrateToTosSdk copies older stored
 * JSON into this and the other singletons.
 */
package com.elvenor.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdSDKNotificationManager;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvenor.solitaireGP.R;
import com.unity3d.ads.metadata.MetaData;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serializable, but readResolve swaps any deserialized copy for the singleton from getInstance, so
 * Java deserialization never leaves two live instances. JSON persistence goes through Gson in
 * saveState and loadState instead. Fields marked TOSExcludeFromGson are skipped there by
 * TOSGsonExclusionStrategy. Static fields are also left out by Gson's default rules, so only the
 * instance counters, timestamps and version strings reach the stored JSON.
 */
public class TOSUniques implements Serializable {
    public static final int ADALYTICS2_SAMPLE_PCNT = 10;
    public static final boolean SEND_ADALYTICS2 = true;
    public static final float BANNER_REFRESH_TIME = 30.5f;
    public static final boolean USE_APS = true;

    public static final boolean SUPPORTS_BANNER = true;

    public static final boolean SUPPORTS_REMOTE_CONTROL = true;

    /**
     * Always returns true. No counter or setting of this class is consulted, so banner eligibility
     * here never depends on player progress.
     */
    public boolean bannerEnabled() {
        return true;
    }

    // On Resume Ads
    public static final boolean SUPPORTS_ONRESUME_FULL = true;
    /**
     * The ad unit ids are read from string resources while the class is being initialized. Every
     * static id field here calls TOSApplication.getAppContext(), so that context must already be
     * available the first time any code touches this class; otherwise static initialization fails
     * and the class cannot be used at all.
     */
    public static final String ADMOB_FULL_ONRESUME  = TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobFullOnResume);
    public static final String APPLOVIN_FULL_ONRESUME  = TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinFullOnResume);
    public static final float MAX_ONRESUME_LOAD_TIME = 2.5f;
    /**
     * Excluded from the JSON, so a loaded instance never brings back an old value; getInstance
     * sets it to false each time the instance is created or loaded.
     */
    @TOSExcludeFromGson
    public boolean gameWonInterstitialJustShown;

    // Banner Ad Ids
    public static final String ADMOB_BANNER_ID = TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobBanner);
    public static final String  APPLOVIN_BANNER_ID = TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinBanner);


    /**
     * The phone and tablet AppLovin lists hold the same three ids (on-resume, new-game, game-won)
     * in the same order, so picking either list by device type yields identical ids.
     */
    @TOSExcludeFromGson
    public static final ArrayList<String> allALFullPhoneAdIds = new ArrayList<String>(Arrays.asList(
            TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinFullOnResume),
            TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinFullNewGame),
            TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinFullGameWon)));
    @TOSExcludeFromGson
    public static final ArrayList<String> allALFullTabletAdIds = new ArrayList<String>(Arrays.asList(
            TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinFullOnResume),
            TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinFullNewGame),
            TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinFullGameWon)));

    /**
     * Maps three AppLovin ids (banner, new-game full-screen, game-won full-screen) to their APS
     * counterparts. The AppLovin on-resume id gets no entry, so HashMap.get for it returns null.
     * Callers must handle that case rather than expect a pairing for every full-screen id.
     */
    private static Map<String, String> createApsIdFromAlId() {
        Map<String, String> tmp = new HashMap<String, String>();
        tmp.put(TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinBanner), TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinAPSBanner));
        tmp.put(TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinFullNewGame), TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinAPSVideoNewGame));
        tmp.put(TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinFullGameWon), TOSApplication.getAppContext().getString(R.string.kSolitaireAppLovinAPSVideoGameWon));
        return tmp;
    }
    @TOSExcludeFromGson
    public static final Map<String, String> apsIdFromALId = createApsIdFromAlId();
    /**
     * Built from apsIdFromALId, which works only because Java runs static initializers in textual
     * order. If this field were moved above apsIdFromALId, invertStringMap would receive null at
     * class initialization.
     */
    @TOSExcludeFromGson
    public static final Map<String, String> alIdFromApsId = TOSUtilities.invertStringMap(apsIdFromALId);

    /**
     * Same three-slot layout as the AppLovin lists, using the AdMob resources; phone and tablet
     * again get identical ids in identical order.
     */
    @TOSExcludeFromGson
    public static final ArrayList<String> allAMFullPhoneAdIds = new ArrayList<String>(Arrays.asList(
            TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobFullOnResume),
            TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobFullNewGame),
            TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobFullGameWon)));
    @TOSExcludeFromGson
    public static final ArrayList<String> allAMFullTabletAdIds = new ArrayList<String>(Arrays.asList(
            TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobFullOnResume),
            TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobFullNewGame),
            TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobFullGameWon)));

    /**
     * AdMob version of the APS lookup: banner, new-game and game-won ids map to their APS ids, and
     * the AdMob on-resume id has no entry, so a lookup for it returns null.
     */
    private static Map<String, String> createApsIdFromAmId() {
        Map<String, String> tmp = new HashMap<String, String>();
        tmp.put(TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobBanner), TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobAPSBanner));
        tmp.put(TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobFullNewGame), TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobAPSVideoNewGame));
        tmp.put(TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobFullGameWon), TOSApplication.getAppContext().getString(R.string.kSolitaireAdMobAPSVideoGameWon));
        return tmp;
    }
    @TOSExcludeFromGson
    public static final Map<String, String> apsIdFromAmId = createApsIdFromAmId();
    /**
     * Depends on apsIdFromAmId being initialized first, by the same textual-order rule as
     * alIdFromApsId.
     */
    @TOSExcludeFromGson
    public static final Map<String, String> amIdFromApsId = TOSUtilities.invertStringMap(apsIdFromAmId);

    @TOSExcludeFromGson
    public static final ArrayList<String> adIdsToSkipForCachingAndRefresh = new ArrayList<String>(Arrays.asList(
            ""));


    // =================================================================================================================
    // Unique Analytics Variables
    // =================================================================================================================
    public Integer cDaysActiveWins;
    /**
     * Counts distinct GMT calendar days that had a win, while cDaysActiveWins counts distinct
     * device-local days. gameWon compares day strings in each zone separately, so the two can
     * differ after wins near midnight.
     */
    public Integer cDaysActiveWinsUTC;
    /**
     * Microseconds taken from Common.NOW_MICROS at the latest win. It stays null until the first
     * win, and gameWon uses that null to count the first winning day without comparing dates.
     */
    public Long latestWinTimestamp;
    public Integer cLTGamesWon;
    public Integer cLTGamesStarted;
    /**
     * Both version strings are compared with the literal "2.1" in newGameStarted and gameWon. A
     * mismatch resets the matching current-version counter to 0 and stores "2.1".
     */
    public String latestStartVersion;
    public String latestWinVersion;
    public Integer cGamesWonCurrentVersion;
    public Integer cGamesStartedCurrentVersion;
    /**
     * Session counters, zeroed by handleStartOfSession. The 1 and 3 suffixes split games by the
     * isThreeCard preference; wins also need an unchanged draw setting to count as 3.
     */
    public Integer cSeshGamesWon;
    public Integer cSeshGamesWon1;
    public Integer cSeshGamesWon3;
    public Integer cSeshGamesStarted;
    public Integer cSeshGamesStarted1;
    public Integer cSeshGamesStarted3;
    public Integer cLTMovesCount;
    public Integer cLTGameTime;
    /**
     * Win-duration buckets keyed on the intTime preference in seconds. gameWon adds one to exactly
     * one bucket per win, using inclusive upper bounds of 60, 120, 300, 600, 1200, 1800 and 3600.
     */
    public Integer cLTGamesWonWithin1Min;
    public Integer cLTGamesWon1To2Min;
    public Integer cLTGamesWon2To5Min;
    public Integer cLTGamesWon5To10Min;
    public Integer cLTGamesWon10To20Min;
    public Integer cLTGamesWon20To30Min;
    public Integer cLTGamesWon30To60Min;
    public Integer cLTGamesWonOver60Min;
    /**
     * Abandoned-game buckets, filled by newGameStarted when the previous game was not won.
     * NoValidMove is counted separately from the time buckets, so one abandoned game can raise two
     * of these counters.
     */
    public Integer cLTGamesRestartNoValidMove;
    public Integer cLTGamesRestartWithin10Sec;
    public Integer cLTGamesRestart10To30Sec;
    public Integer cLTGamesRestart30To60Sec;
    public Integer cLTGamesRestart1To2Min;
    public Integer cLTGamesRestart2To5Min;
    public Integer cLTGamesRestart5To10Min;
    public Integer cLTGamesRestartOver10Min;
    /**
     * The constructor leaves this null, and gameWon takes the first win's time as the record.
     * cLTBestMoves and cLTBestScore follow the same null-means-no-record rule.
     */
    public Integer cLTBestTime;
    public Integer cLastGameTime;
    public Integer cLastGameWon;
    public Integer cLastGameUndos;
    /**
     * Also left null by the constructor. handleStartOfSession treats null as no sessions and
     * starts it at 1, while newGameStarted sets it back to 1 on every new game.
     */
    public Integer cGameSessions;
    public Integer cWinStreak;
    public Integer cLTBestWinStreak;
    /**
     * Undo total from finished games. cLTUndos adds the current game's countUndo to it, and both
     * newGameStarted and gameWon store that sum back here.
     */
    public Integer historicalUndos;
    public Integer cLTBestMoves;
    public Integer cLTBestScore;
    public Integer cLastGameMoves;

    /**
     * A single Editor is made once in the constructor and reused. Puts made through it stay
     * pending until the next apply or commit on this same editor, such as the commit in saveState.
     */
    @TOSExcludeFromGson
    private SharedPreferences prefs;
    @TOSExcludeFromGson
    private SharedPreferences.Editor editor;

    // =================================================================================================================
    // Singleton Setup
    // =================================================================================================================
    private volatile static TOSUniques sSoleInstance;

    // Private constructor
    private TOSUniques(){
        // Gson's fromJson in loadState also runs this constructor, so loadState must only run
        // while sSoleInstance is null; getInstance makes sure of this by calling loadState inside
        // its lock before any instance exists.
        if (sSoleInstance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        // Set before the instance is published, also when Gson builds it in loadState
        this.prefs = TOSApplication.getSharedPrefs();
        this.editor = this.prefs.edit();

        this.cDaysActiveWins = 0;
        this.cDaysActiveWinsUTC = 0;
        this.cLTGamesWon = 0;
        this.cLTGamesStarted = 0;
        // Starting at "2.1" means the first newGameStarted on a fresh install counts toward the
        // current-version total instead of resetting it.
        this.latestStartVersion = "2.1";
        this.latestWinVersion = "2.1";
        this.cGamesWonCurrentVersion = 0;
        this.cGamesStartedCurrentVersion = 0;
        this.cSeshGamesWon = 0;
        this.cSeshGamesWon1 = 0;
        this.cSeshGamesWon3 = 0;
        this.cSeshGamesStarted = 0;
        this.cSeshGamesStarted1 = 0;
        this.cSeshGamesStarted3 = 0;
        this.cLTMovesCount = 0;
        this.cLTGameTime = 0;
        this.cLTGamesWonWithin1Min = 0;
        this.cLTGamesWon1To2Min = 0;
        this.cLTGamesWon2To5Min = 0;
        this.cLTGamesWon5To10Min = 0;
        this.cLTGamesWon10To20Min = 0;
        this.cLTGamesWon20To30Min = 0;
        this.cLTGamesWon30To60Min = 0;
        this.cLTGamesWonOver60Min = 0;
        this.cLTGamesRestartNoValidMove = 0;
        this.cLTGamesRestartWithin10Sec = 0;
        this.cLTGamesRestart10To30Sec = 0;
        this.cLTGamesRestart30To60Sec = 0;
        this.cLTGamesRestart1To2Min = 0;
        this.cLTGamesRestart2To5Min = 0;
        this.cLTGamesRestart5To10Min = 0;
        this.cLTGamesRestartOver10Min = 0;
        this.cWinStreak = 0;
        this.cLTBestWinStreak = 0;
        this.historicalUndos = 0;
    }

    /**
     * Double-checked locking on the volatile sSoleInstance. The saved state is loaded first, and a
     * fresh instance is built only if nothing was saved. prefs, editor and
     * gameWonInterstitialJustShown are excluded from the JSON, so they are set again by the
     * constructor and here each time the instance is created or loaded.
     */
    public static TOSUniques getInstance(){
        if (sSoleInstance == null){ // if instance is null, initialize
            synchronized (TOSUniques.class) {
                if (sSoleInstance != null) return sSoleInstance; // set by another thread meanwhile
                loadState(); // Check if exists in persistent memory
                if (sSoleInstance == null) { // If no saved state object (first time app is run ever) then create from scratch
                    sSoleInstance = new TOSUniques();
                }

                sSoleInstance.gameWonInterstitialJustShown = false;
            }
        }

        return sSoleInstance;
    }

    /**
     * Java deserialization calls this hook, and returning getInstance() hands back the live
     * singleton, dropping the freshly deserialized copy.
     */
    protected TOSUniques readResolve() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - readResolve()");
        return getInstance();
    }

    /**
     * Serializes the static sSoleInstance, not this, so the call writes the singleton's state
     * whatever reference it is made through. commit() writes synchronously, and it also flushes
     * any other puts still pending on the shared editor.
     */
    public void saveState(){
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - saveState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        String out = gson.toJson(sSoleInstance);
        editor.putString("TOSUniques-sSoleInstance-Object", out);
        editor.commit();
    }
    /**
     * Replaces sSoleInstance only when a saved string exists, so with nothing saved the field
     * keeps its current value and getInstance then builds a fresh instance.
     */
    public static void loadState(){
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - loadState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        // The empty default stands for nothing saved yet; the equals check below then skips
        // parsing entirely.
        String retrievedJSONObject = TOSApplication.getSharedPrefs().getString("TOSUniques-sSoleInstance-Object", "");
        if (!retrievedJSONObject.equals("")) {
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - loadState() loaded from saved state");
            sSoleInstance = gson.fromJson(retrievedJSONObject, TOSUniques.class);
        }
    }

    // True when no analytics state has been saved yet, i.e. the very first app session.
    public static boolean isFirstOpenOnlyUseInTOSLifecycleMainApplicationOnCreateMethod() {
        // Reads the key "Analytics-sSoleInstance-Object", not the
        // "TOSUniques-sSoleInstance-Object" key this class writes in saveState, so the result
        // follows whatever has been stored under that other key.
        SharedPreferences prefs = TOSApplication.getSharedPrefs();
        String out = prefs.getString("Analytics-sSoleInstance-Object", "");
        if (out.equals("")) return true;
        else return false;
    }

    // =================================================================================================================
    // Non Singleton Functions, SDK Setups
    // =================================================================================================================

    public void handleStartOfSession() {
        // All six session counters start from zero at each session start, while lifetime counters
        // are left untouched.
        cSeshGamesWon = 0;
        cSeshGamesWon1 = 0;
        cSeshGamesWon3 = 0;
        cSeshGamesStarted = 0;
        cSeshGamesStarted1 = 0;
        cSeshGamesStarted3 = 0;

        // Runs only when intWinState reads 0; a missing key also reads 0 because of the default. A
        // stored 100 (won game) skips both session counts. cWinState would instead return -1 for a
        // missing key.
        if (prefs.getInt("intWinState", 0) == 0) {
            if (cGameSessions == null) {
                cGameSessions = 1;
            }
            else{
                cGameSessions = cGameSessions + 1;
            }

            // Keep track of total number of sessions
            int countSessions = prefs.getInt("countSessions", 0);
            countSessions = countSessions + 1;
            // apply() writes asynchronously, and it also writes any other puts still pending on
            // the shared editor.
            editor.putInt("countSessions", countSessions);
            editor.apply();
        }
    }

    /**
     * Saves on each stop so the counters survive the app being killed in the background.
     */
    public void handleLifecycleOnStop(){
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - handleLifecycleOnStop()");
        saveState();
    }
    /**
     * Copies values from three older JSON strings into this instance and the TOSAnalytics,
     * TOSAdalytics and TOSLegal singletons. Each string is processed only when it is neither empty
     * nor "{}". The analytics block saves all three singletons once it is done. After those saves,
     * latestWinVersion and latestStartVersion are set again, so those two values reach storage
     * only with the next saveState.
     */
    public void migrateToTosSdk( String analyticsPrefsJsonString, String uniquesPrefsJsonString, String legalPrefsJsonString )
    {
        // JsonParser.parseString throws on malformed text, and getAsJsonObject throws when the
        // root is not an object, so a corrupt string stops the migration here before anything is
        // saved.
        if (!analyticsPrefsJsonString.equals("") && !analyticsPrefsJsonString.equals("{}"))
        {
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - Migrating Pre tos-sdk Analytics");

            JsonObject json = JsonParser.parseString(analyticsPrefsJsonString).getAsJsonObject();

            // Group Numbers
            if (!prefs.getString("tos_id", "not_set").equals("not_set")) { // From SDK migration
                // A tos_id already in preferences takes priority; when the key is absent the
                // existing tosId is left as it is.
                TOSAnalytics.getInstance().tosId = prefs.getString("tos_id", "not_set");
            }

            // Group-number precedence: tos_group_number if stored; otherwise sg_group_number,
            // which is also written to tos_group_number so later runs find it under the new key;
            // otherwise the JSON value below.
            if (prefs.getInt("tos_group_number", -1) != -1) { // From SDK migration
                TOSAnalytics.getInstance().tosGroup = prefs.getInt("tos_group_number", -1);
            }
            else if (prefs.getInt("sg_group_number", -1) != -1) { // Older group number, copied over to the new key
                TOSAnalytics.getInstance().tosGroup = prefs.getInt("sg_group_number", -1);
                this.editor.putInt("tos_group_number", TOSAnalytics.getInstance().tosGroup);
                this.editor.commit();
            }
            // The JSON group values are used only for fields still null after the preference
            // checks. A JSON null or a missing key leaves the field null.
            if (TOSAnalytics.getInstance().tosGroup == null) {
                TOSAnalytics.getInstance().tosGroup = (json.get("tosGroup") != null && !json.get("tosGroup").isJsonNull()) ? json.get("tosGroup").getAsInt() : null;
            }
            if (TOSAnalytics.getInstance().tosGroupSub == null) {
                TOSAnalytics.getInstance().tosGroupSub = (json.get("tosGroupSub") != null && !json.get("tosGroupSub").isJsonNull()) ? json.get("tosGroupSub").getAsInt() : null;
            }
            if (TOSAnalytics.getInstance().tosGroupSubSub == null) {
                TOSAnalytics.getInstance().tosGroupSubSub = (json.get("tosGroupSubSub") != null && !json.get("tosGroupSubSub").isJsonNull()) ? json.get("tosGroupSubSub").getAsInt() : null;
            }

            // Sessions
            if (json.get("installDate") != null && !json.get("installDate").isJsonNull()) TOSAnalytics.getInstance().installTimestamp = json.get("installDate").getAsLong();
            // Every copy follows the same pattern: the key must be present and not JSON null,
            // otherwise the current value stays. For example, a missing cLTSeshCount leaves
            // TOSAnalytics's count untouched.
            if (json.get("cPreviousSeshEndDate") != null && !json.get("cPreviousSeshEndDate").isJsonNull()) TOSAnalytics.getInstance().previousSeshEndTimestamp = json.get("cPreviousSeshEndDate").getAsLong();
            if (json.get("cSeshStartTimestamp") != null && !json.get("cSeshStartTimestamp").isJsonNull()) TOSAnalytics.getInstance().cSeshStartTimestamp = json.get("cSeshStartTimestamp").getAsLong();
            if (json.get("cLTSeshCount") != null && !json.get("cLTSeshCount").isJsonNull()) TOSAnalytics.getInstance().cLTSeshCount = json.get("cLTSeshCount").getAsInt();
            // Read as BigDecimal, so fractional seconds are kept without float rounding.
            if (json.get("lifetimeSecondsActive") != null && !json.get("lifetimeSecondsActive").isJsonNull()) TOSAnalytics.getInstance().lifetimeSecondsActiveBank = json.get("lifetimeSecondsActive").getAsBigDecimal();
            if (json.get("previousSeshStartDate") != null && !json.get("previousSeshStartDate").isJsonNull()) TOSAnalytics.getInstance().previousSeshStartTimestamp = json.get("previousSeshStartDate").getAsLong();
            if (json.get("cDaysActive") != null && !json.get("cDaysActive").isJsonNull()) TOSAnalytics.getInstance().cDaysActive = json.get("cDaysActive").getAsInt();
            if (json.get("cDaysActiveWins") != null && !json.get("cDaysActiveWins").isJsonNull()) this.cDaysActiveWins = json.get("cDaysActiveWins").getAsInt();
            if (json.get("cDaysActiveUTC") != null && !json.get("cDaysActiveUTC").isJsonNull()) TOSAnalytics.getInstance().cDaysActiveUTC = json.get("cDaysActiveUTC").getAsInt();
            if (json.get("cDaysActiveWinsUTC") != null && !json.get("cDaysActiveWinsUTC").isJsonNull()) this.cDaysActiveWinsUTC = json.get("cDaysActiveWinsUTC").getAsInt();
            // Integer.parseInt throws NumberFormatException if the stored string is not a plain
            // integer; the default "0" parses to 0.
            TOSAnalytics.getInstance().firstInstallVersionCode = Integer.parseInt(prefs.getString("firstInstallVersionCode", "0"));
            TOSAnalytics.getInstance().firstInstallVersion = prefs.getString("firstInstallVersion", "0");

            // Lifetime Interactions
            if (json.get("latestWinDate") != null && !json.get("latestWinDate").isJsonNull()) this.latestWinTimestamp = json.get("latestWinDate").getAsLong();
            if (json.get("cLTGamesWon") != null && !json.get("cLTGamesWon").isJsonNull()) this.cLTGamesWon = json.get("cLTGamesWon").getAsInt();
            if (json.get("cLTGamesStarted") != null && !json.get("cLTGamesStarted").isJsonNull()) this.cLTGamesStarted = json.get("cLTGamesStarted").getAsInt();
            // Current-version counters start again at 0 instead of being copied, since they count
            // only games under the version string compared in newGameStarted and gameWon.
            this.cGamesWonCurrentVersion = 0;
            this.cGamesStartedCurrentVersion = 0;
            if (json.get("cLTMovesCount") != null && !json.get("cLTMovesCount").isJsonNull()) this.cLTMovesCount = json.get("cLTMovesCount").getAsInt();

            // Current Session Game Interactions and Achievements
            if (json.get("cSeshGamesWon") != null && !json.get("cSeshGamesWon").isJsonNull()) this.cSeshGamesWon = json.get("cSeshGamesWon").getAsInt();
            if (json.get("cSeshGamesStarted") != null && !json.get("cSeshGamesStarted").isJsonNull()) this.cSeshGamesStarted = json.get("cSeshGamesStarted").getAsInt();
            if (json.get("cSeshGamesWon1") != null && !json.get("cSeshGamesWon1").isJsonNull()) this.cSeshGamesWon1 = json.get("cSeshGamesWon1").getAsInt();
            if (json.get("cSeshGamesStarted1") != null && !json.get("cSeshGamesStarted1").isJsonNull()) this.cSeshGamesStarted1 = json.get("cSeshGamesStarted1").getAsInt();
            if (json.get("cSeshGamesWon3") != null && !json.get("cSeshGamesWon3").isJsonNull()) this.cSeshGamesWon3 = json.get("cSeshGamesWon3").getAsInt();
            if (json.get("cSeshGamesStarted3") != null && !json.get("cSeshGamesStarted3").isJsonNull()) this.cSeshGamesStarted3 = json.get("cSeshGamesStarted3").getAsInt();

            // Last Game Details
            if (json.get("cLastGameTime") != null && !json.get("cLastGameTime").isJsonNull()) this.cLastGameTime = json.get("cLastGameTime").getAsInt();
            if (json.get("cLastGameWon") != null && !json.get("cLastGameWon").isJsonNull()) this.cLastGameWon = json.get("cLastGameWon").getAsInt();

            // Lifetime Game Interactions and Achievements
            if (json.get("cLTGameTime") != null && !json.get("cLTGameTime").isJsonNull()) this.cLTGameTime = json.get("cLTGameTime").getAsInt();
            if (json.get("cLTGamesWonWithin1Min") != null && !json.get("cLTGamesWonWithin1Min").isJsonNull()) this.cLTGamesWonWithin1Min = json.get("cLTGamesWonWithin1Min").getAsInt();
            if (json.get("cLTGamesWon1To2Min") != null && !json.get("cLTGamesWon1To2Min").isJsonNull()) this.cLTGamesWon1To2Min = json.get("cLTGamesWon1To2Min").getAsInt();
            if (json.get("cLTGamesWon2To5Min") != null && !json.get("cLTGamesWon2To5Min").isJsonNull()) this.cLTGamesWon2To5Min = json.get("cLTGamesWon2To5Min").getAsInt();
            if (json.get("cLTGamesWon5To10Min") != null && !json.get("cLTGamesWon5To10Min").isJsonNull()) this.cLTGamesWon5To10Min = json.get("cLTGamesWon5To10Min").getAsInt();
            if (json.get("cLTGamesWon10To20Min") != null && !json.get("cLTGamesWon10To20Min").isJsonNull()) this.cLTGamesWon10To20Min = json.get("cLTGamesWon10To20Min").getAsInt();
            if (json.get("cLTGamesWon20To30Min") != null && !json.get("cLTGamesWon20To30Min").isJsonNull()) this.cLTGamesWon20To30Min = json.get("cLTGamesWon20To30Min").getAsInt();
            if (json.get("cLTGamesWon30To60Min") != null && !json.get("cLTGamesWon30To60Min").isJsonNull()) this.cLTGamesWon30To60Min = json.get("cLTGamesWon30To60Min").getAsInt();
            if (json.get("cLTGamesWonOver60Min") != null && !json.get("cLTGamesWonOver60Min").isJsonNull()) this.cLTGamesWonOver60Min = json.get("cLTGamesWonOver60Min").getAsInt();
            if (json.get("cLTGamesRestartNoValidMove") != null && !json.get("cLTGamesRestartNoValidMove").isJsonNull()) this.cLTGamesRestartNoValidMove = json.get("cLTGamesRestartNoValidMove").getAsInt();
            if (json.get("cLTGamesRestartWithin10Sec") != null && !json.get("cLTGamesRestartWithin10Sec").isJsonNull()) this.cLTGamesRestartWithin10Sec = json.get("cLTGamesRestartWithin10Sec").getAsInt();
            if (json.get("cLTGamesRestart10To30Sec") != null && !json.get("cLTGamesRestart10To30Sec").isJsonNull()) this.cLTGamesRestart10To30Sec = json.get("cLTGamesRestart10To30Sec").getAsInt();
            if (json.get("cLTGamesRestart30To60Sec") != null && !json.get("cLTGamesRestart30To60Sec").isJsonNull()) this.cLTGamesRestart30To60Sec = json.get("cLTGamesRestart30To60Sec").getAsInt();
            if (json.get("cLTGamesRestart1To2Min") != null && !json.get("cLTGamesRestart1To2Min").isJsonNull()) this.cLTGamesRestart1To2Min = json.get("cLTGamesRestart1To2Min").getAsInt();
            if (json.get("cLTGamesRestart2To5Min") != null && !json.get("cLTGamesRestart2To5Min").isJsonNull()) this.cLTGamesRestart2To5Min = json.get("cLTGamesRestart2To5Min").getAsInt();
            if (json.get("cLTGamesRestart5To10Min") != null && !json.get("cLTGamesRestart5To10Min").isJsonNull()) this.cLTGamesRestart5To10Min = json.get("cLTGamesRestart5To10Min").getAsInt();
            if (json.get("cLTGamesRestartOver10Min") != null && !json.get("cLTGamesRestartOver10Min").isJsonNull()) this.cLTGamesRestartOver10Min = json.get("cLTGamesRestartOver10Min").getAsInt();

            // Game Session Interactions and Achievements
            if (json.get("cGameSessions") != null && !json.get("cGameSessions").isJsonNull()) this.cGameSessions = json.get("cGameSessions").getAsInt();

            // Winning Stats
            if (json.get("cWinStreak") != null && !json.get("cWinStreak").isJsonNull()) this.cWinStreak = json.get("cWinStreak").getAsInt();
            if (json.get("cLTBestWinStreak") != null && !json.get("cLTBestWinStreak").isJsonNull()) this.cLTBestWinStreak = json.get("cLTBestWinStreak").getAsInt();
            if (json.get("cLTBestMoves") != null && !json.get("cLTBestMoves").isJsonNull()) this.cLTBestMoves = json.get("cLTBestMoves").getAsInt();
            if (json.get("cLTBestScore") != null && !json.get("cLTBestScore").isJsonNull()) this.cLTBestScore = json.get("cLTBestScore").getAsInt();
            if (json.get("cLTBestTime") != null && !json.get("cLTBestTime").isJsonNull()) this.cLTBestTime = json.get("cLTBestTime").getAsInt();


            // Last Game Details
            if (json.get("cLastGameMoves") != null && !json.get("cLastGameMoves").isJsonNull()) this.cLastGameMoves = json.get("cLastGameMoves").getAsInt();
            if (json.get("cLastGameUndos") != null && !json.get("cLastGameUndos").isJsonNull()) this.cLastGameUndos = json.get("cLastGameUndos").getAsInt();
            if (json.get("historicalUndos") != null && !json.get("historicalUndos").isJsonNull()) this.historicalUndos = json.get("historicalUndos").getAsInt();

            // Migrate Adalytics Data
            if (json.get("adLTGeneralData") != null && !json.get("adLTGeneralData").isJsonNull()) {
                // Creates the outer map on first use so the merge below can add to it.
                if (TOSAdalytics.getInstance().adLTGeneralData == null) TOSAdalytics.getInstance().adLTGeneralData = new HashMap<>();

                // Merges nested counts one key at a time. Existing outer keys and events are kept,
                // and JSON values replace same-named events. For example, stored {"a":{"y":1}}
                // plus JSON {"a":{"x":2}} gives {"a":{"y":1,"x":2}}.
                for (Map.Entry<String, JsonElement> progressionElement : json.get("adLTGeneralData").getAsJsonObject().entrySet()) {
                    if (TOSAdalytics.getInstance().adLTGeneralData.get(progressionElement.getKey()) == null) TOSAdalytics.getInstance().adLTGeneralData.put(progressionElement.getKey(), new HashMap<>());

                    for (Map.Entry<String, JsonElement> adEvent : progressionElement.getValue().getAsJsonObject().entrySet()) {
                        TOSAdalytics.getInstance().adLTGeneralData.get(progressionElement.getKey()).put(adEvent.getKey(), adEvent.getValue().getAsInt());
                    }
                }
            }
            // JSON values here replace the current TOSAdalytics flag and revenue total whenever
            // present and not null.
            if (json.get("sendAllAdalytics2Events") != null && !json.get("sendAllAdalytics2Events").isJsonNull()) TOSAdalytics.getInstance().sendAllAdalytics2Events = json.get("sendAllAdalytics2Events").getAsBoolean();
            if (json.get("cLTImpLevRev") != null && !json.get("cLTImpLevRev").isJsonNull()) TOSAdalytics.getInstance().cLTImpLevRev = json.get("cLTImpLevRev").getAsBigDecimal();

            // All three analytics-related singletons are saved together, after every copy into
            // them above.
            TOSAnalytics.getInstance().saveState();
            this.saveState();
            TOSAdalytics.getInstance().saveState();
        }

        // Only logs when there is uniques JSON; no fields are copied from it.
        if (!uniquesPrefsJsonString.equals("") && !uniquesPrefsJsonString.equals("{}"))
        {
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - Migrating Pre tos-sdk Uniques");

        }

        // A lastWinVersion preference, when set, overrides latestWinVersion; "no_wins" is the
        // absent marker.
        if (!prefs.getString("lastWinVersion", "no_wins").equals("no_wins")) this.latestWinVersion = prefs.getString("lastWinVersion", "no_wins");

        // Seed value
        this.latestStartVersion = "0.0";



        // The legal block runs independently of the analytics block, so it migrates even when the
        // analytics string is empty.
        if (!legalPrefsJsonString.equals("") && !legalPrefsJsonString.equals("{}"))
        {
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - Migrating Pre tos-sdk Legal");

            JsonObject json = JsonParser.parseString(legalPrefsJsonString).getAsJsonObject();
            String out = "";
            // Seed value
            if (json.get("dataRequestStatus") != null && !json.get("dataRequestStatus").isJsonNull()) out = json.get("dataRequestStatus").getAsString();
            // Maps the stored status name to the enum constant of the same name. A missing key
            // leaves out at its initial value, which falls to default, as does any unknown name,
            // so both end as NEVER_REQUESTED.
            switch (out) {
                case "TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED":
                    TOSLegal.getInstance().dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED;
                    break;

                case "TOS_DATA_REQUEST_STATUS_REQUESTING":
                    TOSLegal.getInstance().dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTING;
                    break;

                case "TOS_DATA_REQUEST_STATUS_REQUESTED":
                    TOSLegal.getInstance().dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTED;
                    break;

                case "TOS_DATA_REQUEST_STATUS_READY":
                    TOSLegal.getInstance().dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_READY;
                    break;

                default:
                    TOSLegal.getInstance().dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED;
                    break;
            }

            // Each legal field is copied only when present and not JSON null, leaving TOSLegal's
            // current value otherwise.
            if (json.get("cGDPRAppliesString") != null && !json.get("cGDPRAppliesString").isJsonNull()) TOSLegal.getInstance().cGDPRAppliesString = json.get("cGDPRAppliesString").getAsString();
            if (json.get("dataRequestedDate") != null && !json.get("dataRequestedDate").isJsonNull()) TOSLegal.getInstance().dataRequestedDate = json.get("dataRequestedDate").getAsLong();
            if (json.get("cDataRequestId") != null && !json.get("cDataRequestId").isJsonNull()) TOSLegal.getInstance().cDataRequestId = json.get("cDataRequestId").getAsString();
            if (json.get("retryDeleteDataRequest") != null && !json.get("retryDeleteDataRequest").isJsonNull()) TOSLegal.getInstance().retryDeleteDataRequest = json.get("retryDeleteDataRequest").getAsBoolean();
            if (json.get("doNotSell") != null && !json.get("doNotSell").isJsonNull()) TOSLegal.getInstance().doNotSell = json.get("doNotSell").getAsBoolean();
            if (json.get("cTermsAndPrivacyNoticeShown") != null && !json.get("cTermsAndPrivacyNoticeShown").isJsonNull()) TOSLegal.getInstance().cTermsAndPrivacyNoticeShown = json.get("cTermsAndPrivacyNoticeShown").getAsBoolean();
            if (json.get("cTermsAndPrivacyAccepted") != null && !json.get("cTermsAndPrivacyAccepted").isJsonNull()) TOSLegal.getInstance().cTermsAndPrivacyAccepted = json.get("cTermsAndPrivacyAccepted").getAsBoolean();
            if (json.get("cTermsAndPrivacyAcceptedDate") != null && !json.get("cTermsAndPrivacyAcceptedDate").isJsonNull()) TOSLegal.getInstance().cTermsAndPrivacyAcceptedDate = json.get("cTermsAndPrivacyAcceptedDate").getAsLong();
            if (json.get("cLimitAdTrackingEnabled") != null && !json.get("cLimitAdTrackingEnabled").isJsonNull()) TOSLegal.getInstance().cLimitAdTrackingEnabled = json.get("cLimitAdTrackingEnabled").getAsBoolean();

            // Saved here because the analytics block's saves above do not include TOSLegal.
            TOSLegal.getInstance().saveState();
        }
    }

    /**
     * Sets the Firebase user property HAS_WON_GAME to "0" unconditionally.
     */
    public void firstSeshSDKsInitialized() {
        // Will default on First Open
        TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("HAS_WON_GAME", "0");
    }

    /**
     * Derives HAS_WON_GAME from migrated data: any lifetime win gives "1", otherwise "0". For
     * example, cLTGamesWon of 3 gives "1".
     */
    public void firstTOSSDKSeshSDKsInitialized() {
        // Will default on First TOS SDK Session if already won
        if (this.cLTGamesWon > 0){
            TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("HAS_WON_GAME","1");
        }
        else {
            TOSAnalytics.getInstance().mFirebaseAnalytics.setUserProperty("HAS_WON_GAME","0");
        }
    }

    public void initUniqueNonAdSDKs()
    {
    }

    /**
     * Registers TOSAdHelper's instance as the listener for SDK notifications, then stores the GDPR
     * consent flag in Unity Ads MetaData.
     */
    public void initUniqueAdSDKs()
    {
        AdSDKNotificationManager.addSDKNotificationListener(TOSAdHelper.getInstance());

        // The consent flag written below follows TOSLegal's ads check. Both branches write the
        // same key, so the SDK always receives an explicit true or false.
        if (TOSLegal.getInstance().gdprNotApplicableOrConsentGrantedForAds())
        {
            MetaData gdprMetaData = new MetaData(TOSApplication.getActivityContext());
            gdprMetaData.set("gdpr.consent", true);
            gdprMetaData.commit();
        }
        else
        {
            MetaData gdprMetaData = new MetaData(TOSApplication.getActivityContext());
            gdprMetaData.set("gdpr.consent", false);
            gdprMetaData.commit();
        }
    }
    // =================================================================================================================
    // Remote Control Setup
    // =================================================================================================================
    public void initRemoteControl()
    {
        // Hands setup over to TOSRemoteConfig's initRemoteConfig.
        TOSRemoteConfig.getInstance().initRemoteConfig();
    }

    // =================================================================================================================
    // Analytics Events and Params
    // =================================================================================================================
    public Map<String, Object> uniqueAnalyticsEventParams(){
        // Adds this class's counters to analytics events. Any null counter is sent as the string
        // "tos_null", so map values can be Integer or String. cWinState() gives -1 when no win
        // state is stored.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cDaysActiveWins", cDaysActiveWins == null ? "tos_null" : cDaysActiveWins);
        params.put("cLTGamesWon", cLTGamesWon == null ? "tos_null" : cLTGamesWon);
        params.put("cLTGamesStarted", cLTGamesStarted == null ? "tos_null" : cLTGamesStarted);
        params.put("cSeshGamesStarted", cSeshGamesStarted == null ? "tos_null" : cSeshGamesStarted);
        params.put("cLTMovesCount", cLTMovesCount == null ? "tos_null" : cLTMovesCount);
        params.put("cSeshGamesWon1", cSeshGamesWon1 == null ? "tos_null" : cSeshGamesWon1);
        params.put("cSeshGamesWon3", cSeshGamesWon3 == null ? "tos_null" : cSeshGamesWon3);
        params.put("cSeshGamesStarted1", cSeshGamesStarted1 == null ? "tos_null" : cSeshGamesStarted1);
        params.put("cSeshGamesStarted3", cSeshGamesStarted3 == null ? "tos_null" : cSeshGamesStarted3);
        params.put("cWinState", cWinState() != null ? cWinState() : "tos_null");
        // Ad mediator name taken from TOSAdHelper, sent with every event.
        params.put("cMediator", TOSAdHelper.getInstance().mediator);
        return params;
    }
    public Map<String, Object> uniqueAdalytics2EventParams(){
        // Smaller set than uniqueAnalyticsEventParams: it leaves out cSeshGamesWon3 and
        // cSeshGamesStarted3 and uses the same "tos_null" substitution.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cDaysActiveWins", cDaysActiveWins == null ? "tos_null" : cDaysActiveWins);
        params.put("cLTGamesWon", cLTGamesWon == null ? "tos_null" : cLTGamesWon);
        params.put("cLTGamesStarted", cLTGamesStarted == null ? "tos_null" : cLTGamesStarted);
        params.put("cSeshGamesStarted", cSeshGamesStarted == null ? "tos_null" : cSeshGamesStarted);
        params.put("cLTMovesCount", cLTMovesCount == null ? "tos_null" : cLTMovesCount);
        params.put("cSeshGamesWon1", cSeshGamesWon1 == null ? "tos_null" : cSeshGamesWon1);
        params.put("cSeshGamesStarted1", cSeshGamesStarted1 == null ? "tos_null" : cSeshGamesStarted1);
        params.put("cWinState", cWinState() != null ? cWinState() : "tos_null");
        params.put("cMediator", TOSAdHelper.getInstance().mediator);
        return params;
    }

    /**
     * Called when a new game begins, while the preferences still hold the previous game's values.
     * If that game was not won, it is logged with data source 0 and counted in the restart
     * buckets. Then the last-game values are copied, start counters are raised and start milestone
     * events are sent.
     */
    public void newGameStarted(){
        // 100 is the won state. Any other value, including -1 for no stored state, treats the
        // previous game as abandoned.
        if( cWinState() != 100 ){
            saveGameToDatabaseWithDataSource(0);
            // Stores the running undo total after the row above is written. For example, 5 earlier
            // undos plus a countUndo of 3 gives 8.
            historicalUndos = cLTUndos();

            // A move count of 0, or no stored count, means the player restarted without making a
            // move.
            if(prefs.getInt("intMoveCount", 0 )==0) {
                cLTGamesRestartNoValidMove = cLTGamesRestartNoValidMove + 1; }

            cWinStreak = 0;

            // A missing intTime reads 0 and so lands in the under-10-second bucket. Exactly one
            // time bucket is raised, with inclusive upper bounds: for example, 45 seconds fails
            // the 10 and 30 checks and passes 60, raising cLTGamesRestart30To60Sec.
            int timeToStart = prefs.getInt("intTime", 0);

            if( timeToStart <= 10 ){
                cLTGamesRestartWithin10Sec = cLTGamesRestartWithin10Sec + 1;
            }
            else if( timeToStart <= 30 ){
                cLTGamesRestart10To30Sec = cLTGamesRestart10To30Sec + 1;
            }
            else if( timeToStart <= 60 ){
                cLTGamesRestart30To60Sec = cLTGamesRestart30To60Sec + 1;
            }else if( timeToStart <= 120 ){ cLTGamesRestart1To2Min = cLTGamesRestart1To2Min + 1; }
            else if( timeToStart <= 300 ){ cLTGamesRestart2To5Min = cLTGamesRestart2To5Min + 1; }
            else if( timeToStart <= 600 ){ cLTGamesRestart5To10Min = cLTGamesRestart5To10Min + 1; }
            else{ cLTGamesRestartOver10Min = cLTGamesRestartOver10Min + 1; }

            cLastGameWon = 0;
        }
        else{
            cLastGameWon = 1;
        }

        // -100 marks a missing preference here, separate from any real game value.
        cLastGameTime = prefs.getInt("intTime", -100);
        cLastGameMoves = prefs.getInt("intMoveCount", -100);
        cLastGameUndos = prefs.getInt("countUndo", -100);

        cLTGamesStarted = cLTGamesStarted + 1;
        cSeshGamesStarted = cSeshGamesStarted + 1;
        // Both reset to 1. The countSessions put is neither applied nor committed in this method,
        // so it stays pending on the shared editor until the next apply or commit.
        cGameSessions = 1;
        editor.putInt("countSessions", 1);

        // If the stored version is not "2.1", the counter restarts at 0 and the version is
        // updated, so the first game after a change is not counted.
        if (latestStartVersion != null && latestStartVersion.equals("2.1")) {
            cGamesStartedCurrentVersion = cGamesStartedCurrentVersion + 1;
        } else {
            latestStartVersion = "2.1";
            cGamesStartedCurrentVersion = 0;
        }

        // Uses the isThreeCard preference alone; unlike gameWon, a changed draw setting does not
        // matter here.
        if ( (this.prefs.getBoolean("isThreeCard", false ) ? 1 : 0) == 1 ) {
            cSeshGamesStarted3 = cSeshGamesStarted3 + 1;
        }
        else{
            cSeshGamesStarted1 = cSeshGamesStarted1 + 1;
        }
        TOSAnalytics.getInstance().sendEvent("cGameStarted");


        // Microsecond difference from install, divided by 1,000,000. For example, 250,000,000 µs
        // gives 250 s, which misses the 1-minute window but hits the 5-minute, 10-minute, 1-hour,
        // 24-hour and 168-hour (604800 s) ones.
        Long installElapsedSeconds = ( (Common.NOW_MICROS() - TOSAnalytics.getInstance().installTimestamp) / 1000000L );
        // The else-if chain sends at most one milestone group per call, based on the new lifetime
        // count. sendEventOnce is used, so a milestone reached again after a reset is not expected
        // to re-send.
        if (cLTGamesStarted == 1) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted1");
            if (installElapsedSeconds <= 60L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within1Minute");
            if (installElapsedSeconds <= 300L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within5Minute");
            if (installElapsedSeconds <= 600L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within10Minute");
            if (installElapsedSeconds <= 3600L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within1Hour");
            if (installElapsedSeconds <= 86400L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within24Hour");
            if (installElapsedSeconds <= 7L * 24L * 60L * 60L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within168Hour");
        }
        else if (cLTGamesStarted == 5) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted5");
            if (installElapsedSeconds <= 3600L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted5Within1Hour");
            if (installElapsedSeconds <= 86400L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted5Within24Hour");
            if (installElapsedSeconds <= 7L * 24L * 60L * 60L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted5Within168Hour");
        }
        else if (cLTGamesStarted == 10) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted10");
            if (installElapsedSeconds <= 3600L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted10Within1Hour");
            if (installElapsedSeconds <= 86400L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted10Within24Hour");
            if (installElapsedSeconds <= 7L * 24L * 60L * 60L) TOSAnalytics.getInstance().sendEventOnce("cGameStarted10Within168Hour");
        }
        else if (cLTGamesStarted == 25) TOSAnalytics.getInstance().sendEventOnce("cGameStarted25");
        else if (cLTGamesStarted == 50) TOSAnalytics.getInstance().sendEventOnce("cGameStarted50");
        else if (cLTGamesStarted == 100) TOSAnalytics.getInstance().sendEventOnce("cGameStarted100");
        else if (cLTGamesStarted == 500) TOSAnalytics.getInstance().sendEventOnce("cGameStarted500");
        else if (cLTGamesStarted == 1000) TOSAnalytics.getInstance().sendEventOnce("cGameStarted1000");
        else if (cLTGamesStarted == 2000) TOSAnalytics.getInstance().sendEventOnce("cGameStarted2000");
        else if (cLTGamesStarted == 5000) TOSAnalytics.getInstance().sendEventOnce("cGameStarted5000");
        else if (cLTGamesStarted == 10000) TOSAnalytics.getInstance().sendEventOnce("cGameStarted10000");
        else if (cLTGamesStarted == 20000) TOSAnalytics.getInstance().sendEventOnce("cGameStarted20000");
        else if (cLTGamesStarted == 50000) TOSAnalytics.getInstance().sendEventOnce("cGameStarted50000");

        // Banners are restarted after every game start, won or not.
        TOSAdHelper.getInstance().restartBanners(false);
    }
    /**
     * Runs when a game is won, while the preferences hold that game's final values. It logs the
     * game with data source 1, raises win, streak and version counters, fills the time bucket and
     * best records, counts new winning days, sends win milestones, and reports the dealt deck.
     */
    public void gameWon(){
        saveGameToDatabaseWithDataSource(1);

        cLTGamesWon = cLTGamesWon + 1;
        cSeshGamesWon = cSeshGamesWon + 1;

        // The streak grows only here; newGameStarted sets it to 0 when a game is abandoned.
        cWinStreak = cWinStreak + 1;

        // Same version rule as newGameStarted: a stored version other than "2.1" resets the
        // counter to 0 and does not count this win.
        if (latestWinVersion != null && latestWinVersion.equals("2.1")) {
            cGamesWonCurrentVersion = cGamesWonCurrentVersion + 1;
        } else {
            latestWinVersion = "2.1";
            cGamesWonCurrentVersion = 0;
        }

        // A win counts as three-card only if the draw setting was three and never changed during
        // the game; any change counts the win in the one-card total.
        if ( (this.prefs.getBoolean("isThreeCard", false ) ? 1 : 0) == 1 && cCardDrawNumChangeCount() == 0 ) {
            cSeshGamesWon3 = cSeshGamesWon3 + 1;
        }
        else{
            cSeshGamesWon1 = cSeshGamesWon1 + 1;
        }


        // Exactly one bucket is raised, with inclusive bounds in seconds. For example, 400 fails
        // the 60, 120 and 300 checks and passes 600, raising cLTGamesWon5To10Min.
        int cGameTime = cGameTime();
        if( cGameTime <= 60 ) { cLTGamesWonWithin1Min = cLTGamesWonWithin1Min + 1; }
        else if( cGameTime <= 120 ) { cLTGamesWon1To2Min = cLTGamesWon1To2Min + 1; }
        else if( cGameTime <= 300 ) { cLTGamesWon2To5Min = cLTGamesWon2To5Min + 1; }
        else if( cGameTime <= 600 ) { cLTGamesWon5To10Min = cLTGamesWon5To10Min + 1; }
        else if( cGameTime <= 1200 ){ cLTGamesWon10To20Min = cLTGamesWon10To20Min + 1; }
        else if( cGameTime <= 1800 ) { cLTGamesWon20To30Min = cLTGamesWon20To30Min + 1; }
        else if( cGameTime <= 3600 ) { cLTGamesWon30To60Min = cLTGamesWon30To60Min + 1; }
        else{ cLTGamesWonOver60Min = cLTGamesWonOver60Min + 1; }


        // Lower time is better; a null record takes the first win's time.
        if( cLTBestTime == null || cGameTime < cLTBestTime ){
            cLTBestTime = cGameTime;
        }

        // Compared after this win's increment, so a new streak record is saved at once.
        if (cWinStreak > cLTBestWinStreak) cLTBestWinStreak = cWinStreak;


        // Fewest moves is the record, while the score record below keeps the highest value; null
        // means no record yet in both.
        if( cLTBestMoves == null || cGameMoves() < cLTBestMoves ){
            cLTBestMoves = cGameMoves();
        }

        if( cLTBestScore == null || cGameScore() > cLTBestScore ){
            cLTBestScore = cGameScore();
        }

        // Marks the player as a winner in Firebase each time, matching
        // firstTOSSDKSeshSDKsInitialized for migrated players.
        FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).setUserProperty("HAS_WON_GAME","1");

        Long cTimeNowMicros = Common.NOW_MICROS();
        // With no earlier win timestamp, both day counters are raised and both daily events sent
        // with no date comparison.
        if (this.latestWinTimestamp == null)
        {
            this.cDaysActiveWins = this.cDaysActiveWins + 1;
            this.cDaysActiveWinsUTC = this.cDaysActiveWinsUTC + 1;

            // First recorded win, so both daily win events are sent
            TOSAnalytics.getInstance().sendEvent("cDailyWin");
            TOSAnalytics.getInstance().sendEvent("cDailyWinUTC");
        }
        else
        {
            // Timestamps are in microseconds, so dividing by 1000 gives the milliseconds Date
            // expects. Days are compared as yyyy-MM-dd strings. For example, in a UTC+2 zone a
            // last win at 23:30 local and a new one at 00:10 local the next day differ locally,
            // but in GMT (21:30 and 22:10) fall on the same day, so only cDaysActiveWins goes up.
            Date now = new Date( cTimeNowMicros/1000L );
            Date then = new Date( this.latestWinTimestamp/1000L );
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            String dateNow;
            // Local Timezone
            dateFormatter.setTimeZone(TimeZone.getDefault());
            if (!dateFormatter.format(then).equals(dateFormatter.format(now))) {
                this.cDaysActiveWins = this.cDaysActiveWins + 1;
                TOSAnalytics.getInstance().sendEvent("cDailyWin");
            }

            // UTC
            dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The same formatter is re-zoned to GMT, so both comparisons must run in this order:
            // local first, then UTC.
            dateNow = dateFormatter.format(now);
            if (!dateFormatter.format(then).equals(dateNow)){
                this.cDaysActiveWinsUTC = this.cDaysActiveWinsUTC+1;
                TOSAnalytics.getInstance().sendEvent("cDailyWinUTC");
            }
        }

        // Updated only after both comparisons, so they measure against the previous win.
        this.latestWinTimestamp = cTimeNowMicros;

        TOSAnalytics.getInstance().sendEvent("cGameWon");
        // Uses the same cTimeNowMicros as the day check, so both rely on one clock reading. See
        // newGameStarted for the seconds conversion.
        Long installElapsedSeconds = ( (cTimeNowMicros - TOSAnalytics.getInstance().installTimestamp) / 1000000L );
        // The win milestone counts are 1, 3, 5, 10, 25, 50, 100, 500 and then 1000 up to 50000.
        // Their time windows narrow as the counts grow, for example only the 168-hour window for
        // 100 and 500 wins.
        if (cLTGamesWon == 1) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon1");
            if (installElapsedSeconds <= 60L) TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within1Minute");
            if (installElapsedSeconds <= 300L) TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within5Minute");
            if (installElapsedSeconds <= 600L) TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within10Minute");
            if (installElapsedSeconds <= 3600L) TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within1Hour");
            if (installElapsedSeconds <= 86400L) TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within24Hour");
            if (installElapsedSeconds <= 7L * 24L * 60L * 60L) TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within168Hour");
        }
        else if (cLTGamesWon == 3) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon3");
            if (installElapsedSeconds <= 3600L) TOSAnalytics.getInstance().sendEventOnce("cGameWon3Within1Hour");
            if (installElapsedSeconds <= 86400L) TOSAnalytics.getInstance().sendEventOnce("cGameWon3Within24Hour");
            if (installElapsedSeconds <= 7L * 24L * 60L * 60L) TOSAnalytics.getInstance().sendEventOnce("cGameWon3Within168Hour");
        }
        else if (cLTGamesWon == 5) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon5");
            if (installElapsedSeconds <= 3600L) TOSAnalytics.getInstance().sendEventOnce("cGameWon5Within1Hour");
            if (installElapsedSeconds <= 86400L) TOSAnalytics.getInstance().sendEventOnce("cGameWon5Within24Hour");
            if (installElapsedSeconds <= 7L * 24L * 60L * 60L) TOSAnalytics.getInstance().sendEventOnce("cGameWon5Within168Hour");
        }
        else if (cLTGamesWon == 10) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon10");
            if (installElapsedSeconds <= 3600L) TOSAnalytics.getInstance().sendEventOnce("cGameWon10Within1Hour");
            if (installElapsedSeconds <= 86400L) TOSAnalytics.getInstance().sendEventOnce("cGameWon10Within24Hour");
            if (installElapsedSeconds <= 7L * 24L * 60L * 60L) TOSAnalytics.getInstance().sendEventOnce("cGameWon10Within168Hour");
        }
        else if (cLTGamesWon == 25) TOSAnalytics.getInstance().sendEventOnce("cGameWon25");
        else if (cLTGamesWon == 50) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon50");
            if (installElapsedSeconds <= 86400L) TOSAnalytics.getInstance().sendEventOnce("cGameWon50Within24Hour");
            if (installElapsedSeconds <= 7L * 24L * 60L * 60L) TOSAnalytics.getInstance().sendEventOnce("cGameWon50Within168Hour");
        }
        else if (cLTGamesWon == 100) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon100");
            if (installElapsedSeconds <= 7L * 24L * 60L * 60L) TOSAnalytics.getInstance().sendEventOnce("cGameWon100Within168Hour");
        }
        else if (cLTGamesWon == 500) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon500");
            if (installElapsedSeconds <= 7L * 24L * 60L * 60L) TOSAnalytics.getInstance().sendEventOnce("cGameWon500Within168Hour");
        }
        else if (cLTGamesWon == 1000) TOSAnalytics.getInstance().sendEventOnce("cGameWon1000");
        else if (cLTGamesWon == 2000) TOSAnalytics.getInstance().sendEventOnce("cGameWon2000");
        else if (cLTGamesWon == 5000) TOSAnalytics.getInstance().sendEventOnce("cGameWon5000");
        else if (cLTGamesWon == 10000) TOSAnalytics.getInstance().sendEventOnce("cGameWon10000");
        else if (cLTGamesWon == 20000) TOSAnalytics.getInstance().sendEventOnce("cGameWon20000");
        else if (cLTGamesWon == 50000) TOSAnalytics.getInstance().sendEventOnce("cGameWon50000");

        // Winning deal positions event
        String lastDeck = prefs.getString("lastDeck", "no_last_deck");
        // The last dealt deck string goes as a single parameter; "no_last_deck" is sent when the
        // preference is missing.
        Map<String, Object> dealPositionsMap = new HashMap<String, Object>();
        dealPositionsMap.put("cDealPositions", lastDeck);
        // Sent through sendAfEvent rather than sendEvent, unlike the other win events.
        TOSAnalytics.getInstance().sendAfEvent("cWinningDealPositions", dealPositionsMap);

        // Folds this game's undos into the running total, the same way newGameStarted does for
        // abandoned games.
        historicalUndos = cLTUndos();
    }

    public void mediatorInitAndStartupFinished()
    {
        // Banners are restarted once mediator setup completes.
        TOSAdHelper.getInstance().restartBanners(false);
    }

    public boolean showThisOnResumeInterstitial(InterstitialAd amFull, MaxInterstitialAd alFull)
    {
        // Always allows the on-resume interstitial; neither ad object is examined.
        return true;
    }


    public boolean adGateSatisfied()
    {
        // The ad gate opens after the first lifetime win; for example, 0 wins gives false and 1
        // gives true.
        if (this.cLTGamesWon>= 1) return true;
        else return false;
    }

    public void enableAdMode()
    {
        // Adds 16 to lifetime wins, which opens adGateSatisfied at once. The inflated count also
        // feeds the win milestones, event params and keywords.
        this.cLTGamesWon= this.cLTGamesWon+ 16;
    }

    /**
     * Moves all game history rows to game_history_archive and leaves game_history empty with the
     * same schema. The database is opened through the application context.
     */
    public void handleDeleteDataRequest(){
        SQLiteDatabase db;
        db = TOSApplication.getAppContext().openOrCreateDatabase(TOSApplication.getAppContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null );

        // Move the current history into the archive table and start a fresh history table
        db.execSQL("CREATE TABLE IF NOT EXISTS game_history_archive (start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,data_source INTEGER NOT NULL,is_three_card INTEGER NOT NULL,int_win_state INTEGER NOT NULL,int_time INTEGER NOT NULL,int_move_count INTEGER NOT NULL,int_score INTEGER NOT NULL,count_three_card_setting_change INTEGER NOT NULL,count_play INTEGER NOT NULL,count_undo INTEGER NOT NULL,count_mistake INTEGER NOT NULL,count_recycle INTEGER NOT NULL,count_foundation INTEGER NOT NULL,count_taps INTEGER NOT NULL,count_drags INTEGER NOT NULL,count_hints INTEGER NOT NULL,count_sessions INTEGER NOT NULL);");
        // The archive table is created before the transaction, so it can exist even if the copy
        // fails. The copy, drop and recreate are committed together or not at all.
        db.beginTransaction();
        // SELECT * relies on the two tables having identical column order; both CREATE statements
        // list the same 18 columns in the same sequence.
        db.execSQL("INSERT INTO game_history_archive SELECT * FROM game_history");
        db.execSQL("DROP TABLE game_history");

        db.execSQL("CREATE TABLE IF NOT EXISTS game_history (start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,data_source INTEGER NOT NULL,is_three_card INTEGER NOT NULL,int_win_state INTEGER NOT NULL,int_time INTEGER NOT NULL,int_move_count INTEGER NOT NULL,int_score INTEGER NOT NULL,count_three_card_setting_change INTEGER NOT NULL,count_play INTEGER NOT NULL,count_undo INTEGER NOT NULL,count_mistake INTEGER NOT NULL,count_recycle INTEGER NOT NULL,count_foundation INTEGER NOT NULL,count_taps INTEGER NOT NULL,count_drags INTEGER NOT NULL,count_hints INTEGER NOT NULL,count_sessions INTEGER NOT NULL);");
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public void enableDoNotSell() {
        // Opts out in each SDK: AppsFlyer shares with all partners filtered, Facebook gets data
        // processing options, Unity gets privacy.consent false, AppLovin gets do-not-sell.
        // disableDoNotSell writes the opposite value to each.
        AppsFlyerLib.getInstance().setSharingFilterForPartners("all");
        TOSLegal.getInstance().setFirebaseAllowAdsPersonalization();
        FacebookSdk.setDataProcessingOptions( new String[ ]{"LDU"}, 0, 0 );
        AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
        MetaData optedOutMetaData = new MetaData(TOSApplication.getAppContext());
        optedOutMetaData.set("privacy.consent", false);
        optedOutMetaData.commit();
        AppLovinPrivacySettings.setDoNotSell( true, TOSApplication.getAppContext());
    }

    public void disableDoNotSell() {
        // Each setting written by enableDoNotSell is reversed here: an empty partner filter, empty
        // Facebook processing options, privacy.consent true and do-not-sell off.
        // setFirebaseAllowAdsPersonalization is called in both methods.
        AppsFlyerLib.getInstance().setSharingFilterForPartners("");
        TOSLegal.getInstance().setFirebaseAllowAdsPersonalization();
        FacebookSdk.setDataProcessingOptions(new String[]{});
        AdSettings.setDataProcessingOptions(new String[]{});
        MetaData optedOutMetaData = new MetaData(TOSApplication.getAppContext());
        optedOutMetaData.set("privacy.consent", true);
        optedOutMetaData.commit();
        AppLovinPrivacySettings.setDoNotSell( false, TOSApplication.getAppContext());
    }

    /**
     * Builds 40 "name:value" keyword strings: a raw value plus seven strict greater-than flags for
     * each of five counters. For example, cLTGamesWon of 4 gives "cLTGamesWon:4", YES for
     * GreaterThan0, 1 and 3, and NO for 5, 10, 50 and 100.
     */
    public ArrayList<String> getUniqueKeywords()
    {
        // Metadata
        ArrayList<String> metadata = new ArrayList<String>();
        metadata.add("cDaysActiveWins:" + this.cDaysActiveWins);
        // The comparisons unbox the Integer fields, so these counters are expected to be non-null;
        // the constructor starts all five at 0.
        metadata.add("cDaysActiveWinsGreaterThan0:" + (this.cDaysActiveWins > 0 ? "YES" : "NO"));
        metadata.add("cDaysActiveWinsGreaterThan1:" + (this.cDaysActiveWins > 1 ? "YES" : "NO"));
        metadata.add("cDaysActiveWinsGreaterThan3:" + (this.cDaysActiveWins > 3 ? "YES" : "NO"));
        metadata.add("cDaysActiveWinsGreaterThan7:" + (this.cDaysActiveWins > 7 ? "YES" : "NO"));
        metadata.add("cDaysActiveWinsGreaterThan30:" + (this.cDaysActiveWins > 30 ? "YES" : "NO"));
        metadata.add("cDaysActiveWinsGreaterThan90:" + (this.cDaysActiveWins > 90 ? "YES" : "NO"));
        metadata.add("cDaysActiveWinsGreaterThan365:" + (this.cDaysActiveWins > 365 ? "YES" : "NO"));

        // Metadata - cLTGamesStarted
        metadata.add("cLTGamesStarted:" + this.cLTGamesStarted);
        metadata.add("cLTGamesStartedGreaterThan0:" + (this.cLTGamesStarted > 0 ? "YES" : "NO"));
        metadata.add("cLTGamesStartedGreaterThan1:" + (this.cLTGamesStarted > 1 ? "YES" : "NO"));
        metadata.add("cLTGamesStartedGreaterThan3:" + (this.cLTGamesStarted > 3 ? "YES" : "NO"));
        metadata.add("cLTGamesStartedGreaterThan5:" + (this.cLTGamesStarted > 5 ? "YES" : "NO"));
        metadata.add("cLTGamesStartedGreaterThan10:" + (this.cLTGamesStarted > 10 ? "YES" : "NO"));
        metadata.add("cLTGamesStartedGreaterThan50:" + (this.cLTGamesStarted > 50 ? "YES" : "NO"));
        metadata.add("cLTGamesStartedGreaterThan100:" + (this.cLTGamesStarted > 100 ? "YES" : "NO"));

        // Metadata - cLTGamesWon
        metadata.add("cLTGamesWon:" + this.cLTGamesWon);
        metadata.add("cLTGamesWonGreaterThan0:" + (this.cLTGamesWon > 0 ? "YES" : "NO"));
        metadata.add("cLTGamesWonGreaterThan1:" + (this.cLTGamesWon > 1 ? "YES" : "NO"));
        metadata.add("cLTGamesWonGreaterThan3:" + (this.cLTGamesWon > 3 ? "YES" : "NO"));
        metadata.add("cLTGamesWonGreaterThan5:" + (this.cLTGamesWon > 5 ? "YES" : "NO"));
        metadata.add("cLTGamesWonGreaterThan10:" + (this.cLTGamesWon > 10 ? "YES" : "NO"));
        metadata.add("cLTGamesWonGreaterThan50:" + (this.cLTGamesWon > 50 ? "YES" : "NO"));
        metadata.add("cLTGamesWonGreaterThan100:" + (this.cLTGamesWon > 100 ? "YES" : "NO"));

        // Metadata - cGamesStartedCurrentVersion
        metadata.add("cGamesStartedCurrentVersion:" + this.cGamesStartedCurrentVersion);
        metadata.add("cGamesStartedCurrentVersionGreaterThan0:" + (this.cGamesStartedCurrentVersion > 0 ? "YES" : "NO"));
        metadata.add("cGamesStartedCurrentVersionGreaterThan1:" + (this.cGamesStartedCurrentVersion > 1 ? "YES" : "NO"));
        metadata.add("cGamesStartedCurrentVersionGreaterThan3:" + (this.cGamesStartedCurrentVersion > 3 ? "YES" : "NO"));
        metadata.add("cGamesStartedCurrentVersionGreaterThan5:" + (this.cGamesStartedCurrentVersion > 5 ? "YES" : "NO"));
        metadata.add("cGamesStartedCurrentVersionGreaterThan10:" + (this.cGamesStartedCurrentVersion > 10 ? "YES" : "NO"));
        metadata.add("cGamesStartedCurrentVersionGreaterThan50:" + (this.cGamesStartedCurrentVersion > 50 ? "YES" : "NO"));
        metadata.add("cGamesStartedCurrentVersionGreaterThan100:" + (this.cGamesStartedCurrentVersion > 100 ? "YES" : "NO"));

        // Metadata - cGamesWonCurrentVersion
        metadata.add("cGamesWonCurrentVersion:" + this.cGamesWonCurrentVersion);
        metadata.add("cGamesWonCurrentVersionGreaterThan0:" + (this.cGamesWonCurrentVersion > 0 ? "YES" : "NO"));
        metadata.add("cGamesWonCurrentVersionGreaterThan1:" + (this.cGamesWonCurrentVersion > 1 ? "YES" : "NO"));
        metadata.add("cGamesWonCurrentVersionGreaterThan3:" + (this.cGamesWonCurrentVersion > 3 ? "YES" : "NO"));
        metadata.add("cGamesWonCurrentVersionGreaterThan5:" + (this.cGamesWonCurrentVersion > 5 ? "YES" : "NO"));
        metadata.add("cGamesWonCurrentVersionGreaterThan10:" + (this.cGamesWonCurrentVersion > 10 ? "YES" : "NO"));
        metadata.add("cGamesWonCurrentVersionGreaterThan50:" + (this.cGamesWonCurrentVersion > 50 ? "YES" : "NO"));
        metadata.add("cGamesWonCurrentVersionGreaterThan100:" + (this.cGamesWonCurrentVersion > 100 ? "YES" : "NO"));

        return metadata;
    }

    // =================================================================================================================
    // Game Stat Tracking
    // =================================================================================================================

    // *** Stats Related Methods ***
    public void createDbIfNotExist(){
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques Database: createDbIfNotExist");

        // A Firebase performance trace is timed only during the first session, when TOSAnalytics's
        // lifetime session count is still 0.
        boolean firstSeshDBCreation = false;
        Trace myTrace = null;

        if (TOSAnalytics.getInstance().cLTSeshCount == 0) {
            firstSeshDBCreation = true;
            myTrace = FirebasePerformance.getInstance().newTrace("createDBTrace");
            myTrace.start();
        }

        SQLiteDatabase db;
        // The table is created through the activity context. Its schema has 18 NOT NULL integer
        // columns that saveGameToDatabaseWithDataSource fills in the same names.
        db = TOSApplication.getActivityContext().openOrCreateDatabase(TOSApplication.getActivityContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null );
        db.execSQL("CREATE TABLE IF NOT EXISTS game_history (start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,data_source INTEGER NOT NULL,is_three_card INTEGER NOT NULL,int_win_state INTEGER NOT NULL,int_time INTEGER NOT NULL,int_move_count INTEGER NOT NULL,int_score INTEGER NOT NULL,count_three_card_setting_change INTEGER NOT NULL,count_play INTEGER NOT NULL,count_undo INTEGER NOT NULL,count_mistake INTEGER NOT NULL,count_recycle INTEGER NOT NULL,count_foundation INTEGER NOT NULL,count_taps INTEGER NOT NULL,count_drags INTEGER NOT NULL,count_hints INTEGER NOT NULL,count_sessions INTEGER NOT NULL);");
        db.close();

        // The null check guards against the trace not having been started, which happens in every
        // session after the first.
        if (firstSeshDBCreation) if (myTrace != null) myTrace.stop();
    }
    /**
     * Takes the finished game's values from shared preferences and adds one row to game_history.
     * dataSource is 0 from newGameStarted (not won) and 1 from gameWon. The dbGet queries that
     * read wins, times, moves and scores filter on data_source = 1.
     */
    public void saveGameToDatabaseWithDataSource( int dataSource ){
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques Database: Saving Game to history. Datasource: " + dataSource);
        // Missing keys become -1 for startTime and -100 for the integer fields, so every NOT NULL
        // column gets a value even when the preferences are incomplete.
        Long startTime = prefs.getLong("startTime", -1 );
        Long endTime = Common.NOW_MICROS();

        // Stored as 1 or 0 because the column is an integer.
        Integer isThreeCard = ( this.prefs.getBoolean("isThreeCard", false ) ? 1 : 0);
        Integer intWinState = prefs.getInt("intWinState", -100 );
        Integer intTime = prefs.getInt("intTime", -100 );
        Integer intMoveCount = prefs.getInt("intMoveCount", -100 );
        Integer intScore = prefs.getInt("intScore", -100 );
        Integer countThreeCardSettingChange = prefs.getInt("countThreeCardSettingChange", -100 );
        Integer countPlay = prefs.getInt("countPlay", -100 );
        Integer countUndo = prefs.getInt("countUndo", -100 );
        Integer countMistake = prefs.getInt("countMistake", -100 );
        Integer countRecycle = prefs.getInt("countRecycle", -100 );
        Integer countFoundation = prefs.getInt("countFoundation", -100 );
        Integer countTaps = prefs.getInt("countTaps", -100 );
        Integer countDrags = prefs.getInt("countDrags", -100 );
        Integer countHint = prefs.getInt("countHint", -100 );
        Integer countSessions = prefs.getInt("countSessions", -100 );

        ContentValues cv = new ContentValues();

        cv.put( "start_time", startTime );
        cv.put( "end_time", endTime );
        cv.put( "data_source", dataSource );
        cv.put( "is_three_card", isThreeCard );
        cv.put( "int_win_state", intWinState );
        cv.put( "int_time", intTime );
        cv.put( "int_move_count", intMoveCount );
        cv.put( "int_score", intScore );
        cv.put( "count_three_card_setting_change", countThreeCardSettingChange );
        cv.put( "count_play", countPlay );
        cv.put( "count_undo", countUndo );
        cv.put( "count_mistake", countMistake );
        cv.put( "count_recycle", countRecycle );
        cv.put( "count_foundation", countFoundation );
        cv.put( "count_taps", countTaps );
        cv.put( "count_drags", countDrags );
        cv.put( "count_hints", countHint );
        cv.put( "count_sessions", countSessions );

        Trace myTrace = FirebasePerformance.getInstance().newTrace("updateDBTrace");
        myTrace.start();
        // Records the lifetime games-started count on the trace, read through getInstance, which
        // returns this same singleton.
        myTrace.putMetric("cLTGamesStarted", TOSUniques.getInstance().cLTGamesStarted);

        SQLiteDatabase db;
        db = TOSApplication.getActivityContext().openOrCreateDatabase(TOSApplication.getActivityContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null );

        // SQLiteDatabase.insert returns -1 when the row cannot be added; here that only logs, and
        // the game's counters are still updated by the caller.
        long rowId = db.insert( "game_history", null, cv );
        if( rowId == -1 ){
            Log.d("DEVELOPER", "----------->>>>>> Error!!! KFT error adding game to Database:" );
        }
        db.close();

        myTrace.stop();
    }

    /**
     * Returns column 0 of the first row, or retval when the query gives no rows or a NULL there.
     * MIN and MAX give one NULL row when no rows match, so the caller's default comes back.
     */
    public int dbQueryDBForInt( String query, int retval ){
        SQLiteDatabase db = TOSApplication.getAppContext().openOrCreateDatabase(TOSApplication.getAppContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null );
        Cursor cursor = db.rawQuery( query, null );

        int retIndex = 0;

        // COUNT(*) always gives a non-NULL number, so the count methods get 0 rather than the
        // default when nothing matches.
        if( cursor.moveToFirst() && !cursor.isNull( retIndex ) ){
            retval = cursor.getInt( retIndex );
        }

        cursor.close();
        db.close();

        return retval;
    }
    /**
     * Selection 0 covers all won games, 1 adds one-card games or games whose draw setting changed,
     * and 2 adds three-card games with no change. Rows need int_move_count > 0, which drops the
     * -100 placeholders, and data_source = 1 (won).
     */
    public int dbGetBestTimeAllTime( int statsSegmentedControlSelection, int defaultBestTime ){
        String whereCriteria = "WHERE int_move_count > 0 AND data_source = 1";
        if( statsSegmentedControlSelection == 1 ){
            whereCriteria =  whereCriteria + " AND (is_three_card = 0 OR count_three_card_setting_change > 0)";
        }

        String query = "SELECT MIN(int_time) FROM game_history " + whereCriteria;
        // Option 2's filter is added after the full WHERE clause. For example, it gives "SELECT
        // MIN(int_time) FROM game_history WHERE int_move_count > 0 AND data_source = 1 AND
        // is_three_card = 1 AND count_three_card_setting_change = 0".
        if( statsSegmentedControlSelection == 2 ){
            query = query + " AND is_three_card = 1 AND count_three_card_setting_change = 0";
        }

        // When no row matches, MIN returns NULL and the caller's default comes back unchanged.
        defaultBestTime = dbQueryDBForInt( query, defaultBestTime );

        return defaultBestTime;
    }
    /**
     * Same filters as dbGetBestTimeAllTime, but MAX picks the highest score; the default comes
     * back when nothing matches.
     */
    public int dbGetBestScoreAllTime( int statsSegmentedControlSelection, int defaultBestScore ){
        String whereCriteria = "WHERE int_move_count > 0 AND data_source = 1";
        if( statsSegmentedControlSelection == 1 ){
            whereCriteria =  whereCriteria + " AND (is_three_card = 0 OR count_three_card_setting_change > 0)";
        }

        String query = "SELECT MAX(int_score) FROM game_history " + whereCriteria;
        if( statsSegmentedControlSelection == 2 ){
            query = query + " AND is_three_card = 1 AND count_three_card_setting_change = 0";
        }

        defaultBestScore = dbQueryDBForInt( query, defaultBestScore );

        return defaultBestScore;
    }
    /**
     * Fewest moves among won games, with the same three filter options and the same default rule.
     */
    public int dbGetBestMovesAllTime( int statsSegmentedControlSelection, int defaultBestMoves ){
        String whereCriteria = "WHERE int_move_count > 0 AND data_source = 1";
        if( statsSegmentedControlSelection == 1 ){
            whereCriteria =  whereCriteria + " AND (is_three_card = 0 OR count_three_card_setting_change > 0)";
        }

        String query = "SELECT MIN(int_move_count) FROM game_history " + whereCriteria;
        if( statsSegmentedControlSelection == 2 ){
            query = query + " AND is_three_card = 1 AND count_three_card_setting_change = 0";
        }

        defaultBestMoves = dbQueryDBForInt( query, defaultBestMoves );

        return defaultBestMoves;
    }
    /**
     * Counts won rows only, since data_source = 1; for that reason the default never comes back,
     * as COUNT returns 0 on no match.
     */
    public int dbGetGamesWonAllTime( int statsSegmentedControlSelection, int defaultGamesWon ){
        String whereCriteria = "WHERE int_move_count > 0 AND data_source = 1";
        if( statsSegmentedControlSelection == 1 ){
            whereCriteria =  whereCriteria + " AND (is_three_card = 0 OR count_three_card_setting_change > 0)";
        }


        String query = "SELECT COUNT(*) FROM game_history " + whereCriteria;
        if( statsSegmentedControlSelection == 2 ){
            query = query + " AND is_three_card = 1 AND count_three_card_setting_change = 0";
        }
        defaultGamesWon = dbQueryDBForInt( query, defaultGamesWon );

        return defaultGamesWon;
    }
    /**
     * Unlike the other queries, there is no data_source filter, so abandoned (0) and won (1) rows
     * both count, as long as at least one move was made.
     */
    public int dbGetGamesPlayedAllTime( int statsSegmentedControlSelection, int defaultGamesPlayed ){
        String whereCriteria = "WHERE int_move_count > 0";
        if( statsSegmentedControlSelection == 1 ){
            whereCriteria =  whereCriteria + " AND (is_three_card = 0 OR count_three_card_setting_change > 0)";
        }


        String query = "SELECT COUNT(*) FROM game_history " + whereCriteria;
        if( statsSegmentedControlSelection == 2 ){
            query = query + " AND is_three_card = 1 AND count_three_card_setting_change = 0";
        }
        defaultGamesPlayed = dbQueryDBForInt( query, defaultGamesPlayed );

        return defaultGamesPlayed;
    }

    // *** Globalized Information Row Methods ***
    public Integer cGameTime(){
        // null when the game time was never stored; the -34500 default cannot appear because
        // contains is checked first.
        Integer gameTime = null;

        if (prefs.contains("intTime")) gameTime = prefs.getInt("intTime", -34500);
        return gameTime;
    }
    public Integer cWinState(){
        // -1 marks no stored state, and 100 means won; newGameStarted treats anything other than
        // 100 as not won.
        Integer winState = -1; // Seed Value

        // 100 means the game was won
        if (prefs.contains("intWinState")) winState = prefs.getInt("intWinState", -34500);
        return winState;
    }
    public Integer cCardDrawNum(){
        Integer cardDrawNum = null;

        // 3 for three-card draw, 1 otherwise, and null when the setting was never stored.
        if (prefs.contains("isThreeCard")) cardDrawNum = (prefs.getBoolean("isThreeCard", true) ? 3 : 1);
        return cardDrawNum;
    }
    /**
     * null when never stored. gameWon requires a count of 0 for a win to count as three-card.
     */
    public Integer cCardDrawNumChangeCount(){
        Integer cardDrawNumChangeCount = null;

        if (prefs.contains("countThreeCardSettingChange")) cardDrawNumChangeCount = prefs.getInt("countThreeCardSettingChange", -34500);
        return cardDrawNumChangeCount;
    }
    /**
     * null when no score is stored; gameWon compares the value against cLTBestScore.
     */
    public Integer cGameScore(){
        Integer gameScore = null;

        if (prefs.contains("intScore")) gameScore = prefs.getInt("intScore", -34500);
        return gameScore;
    }
    /**
     * null when no move count is stored; gameWon compares the value against cLTBestMoves.
     */
    public Integer cGameMoves(){
        Integer gameMoves = null;

        if (prefs.contains("intMoveCount")) gameMoves = prefs.getInt("intMoveCount", -34500);
        return gameMoves;
    }
    /**
     * Unlike the other getters, a missing count gives 0, so cLTUndos can add it directly.
     */
    public Integer cGameUndos(){
        Integer gameUndos = 0;

        if (prefs.contains("countUndo")) gameUndos = prefs.getInt("countUndo", -34500);
        return gameUndos;
    }
    public Integer cLTUndos(){
        // Current game's undos plus the saved total. For example, 3 + 5 = 8; historicalUndos must
        // be non-null for the addition, and the constructor starts it at 0.
        return cGameUndos() + historicalUndos;
    }
}
