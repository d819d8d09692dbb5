/*
 * Holds process-wide state for the app. On creation it publishes the singleton, opens the
 * database, loads the default player and purges accelerometer and fit records from before today.
 * It then restores any in-progress mission from state.json into a GameController, caches
 * preferences and runs build-upgrade tasks. Mission data are deserialised with Gson on first use
 * and cached, from a raw index resource and from per-mission asset files. Other components reach
 * the game controller, audio service binding and walk service manager through getInstance, and
 * each incoming update report is tagged with a location, stored, fed to the controller and
 * followed by notification refreshes.
 */
package com.dalralix.thewalk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dalralix.thewalk.data.TheWalkDatabaseHelper;
import com.dalralix.thewalk.data.TheWalkProductionDatabaseHelper;
import com.dalralix.thewalk.data.TheWalkTestDatabaseHelper;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.MissionState;
import com.dalralix.thewalk.data.json.MissionSummary;
import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.data.models.FitUpdateReport;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.data.models.UpdateReport;
import com.dalralix.thewalk.errors.LocationClientNotConnected;
import com.dalralix.thewalk.gl.TextureManager;
import com.dalralix.thewalk.helpers.AudioHelper;
import com.dalralix.thewalk.helpers.LocationHelper;
import com.dalralix.thewalk.helpers.RawStringHelper;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.service.AudioService;
import com.dalralix.thewalk.service.AudioServiceConnection;
import com.dalralix.thewalk.service.WalkServiceManager;
import com.dalralix.tools.profile.Profiler;

import io.fabric.sdk.android.Fabric;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalkApplication extends Application implements UpdateReportReceiver {
    private static final String TAG = "WalkApplication";
    private static final boolean PROFILING = false;
    private static final boolean DEBUG = false;
    private static final boolean DLOG_ACCEL_REPORT = DEBUG && false; // << toggle accel writes
    private static final boolean DLOG_PLAYLIST = DEBUG && false; // << toggle logging for playlists
    private static final boolean DLOG_PURGE = DEBUG && false;
    private static final boolean LOGGING_STATE = DEBUG && false; // << toggle logs related to application's state

    /**
     * Preference key holding the build number last seen by checkUpgrade; a missing key reads as 0.
     */
    private static final String KEY_APP_BUILD = "app_build";

    /**
     * Compared against the stored build in checkUpgrade to decide which upgrade tasks run.
     */
    public static int APP_BUILD_INT = 27;
    public static String APP_VERSION = "1.3.2";

    public static boolean useLowGraphics = false;
    /**
     * These flags are static and volatile so code on any thread can read the cached preference
     * without a Context; the update methods below refresh them from SharedPreferences.
     */
    public static volatile boolean adaptiveFitnessEnabled = false;
    public static volatile boolean autoplayAudioEnabled = false;
    public static volatile boolean googleFitTrackingEnabled;
    public static volatile boolean audioUnlockNotifications = false;

    /**
     * Only a key into mMissions, so getMostRecentMission finds nothing unless that mission was
     * already loaded through getMission.
     */
    private String mMostRecentMissionCode;

    private Gson mGson = new Gson();

    /**
     * Assigned in onCreate before super.onCreate, so getInstance returns this object to anything
     * called during start-up.
     */
    private static WalkApplication singleton;

    /**
     * Stays null until setWalkServiceManager is called; every use below checks for null or throws.
     */
    private WalkServiceManager mWalkServiceManager;

    /**
     * Set true as soon as bindService is requested, not when the connection reports back, and
     * cleared only by unbindAudioService.
     */
    private boolean mAudioServiceBound = false;
    /**
     * Assigned through setAudioService and cleared by stopAudioService.
     */
    private AudioService mAudioService;
    private AudioServiceConnection mAudioServiceConnection;

    /**
     * Parsed once from the raw mission index by getAllMissions and reused afterwards.
     */
    private MissionSummary[] mMissionIndex;
    /**
     * Cache of full mission definitions keyed by mission code, filled by getMission.
     */
    private Map<String, Mission> mMissions = new HashMap<String, Mission>();

    private LocationHelper mLocationHelper;
    private AudioHelper mAudioHelper;
    private TheWalkDatabaseHelper mDatabaseHelper;
    private Player mCurrentPlayer;

    private GameController mGameController;

    /**
     * Opened lazily by the expansion-asset getters; it stays null after a failed load, so the next
     * call tries again.
     */
    private ZipResourceFile mExpansionFile;

    public static WalkApplication getInstance() {
        return singleton;
    }

    /**
     * Thrown by readState when state.json is missing, unreadable or malformed, which onCreate
     * treats as no mission in progress.
     */
    public class ReadStateException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");

        Profiler profiler = Profiler.NULL_PROFILER;
        profiler.lapTime("Created profiler");

        singleton = this;
        super.onCreate();

        profiler.lapTime("super onCreate");

        boolean shouldCrashlytics = !DEBUG;

        // Crash reporting is built disabled whenever DEBUG is true.
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
            .disabled(!shouldCrashlytics).build();

        Fabric.with(this,
                new Crashlytics.Builder().core(crashlyticsCore).build());
        profiler.lapTime("fabric init");

        mAudioServiceConnection = new AudioServiceConnection(this);
        profiler.lapTime("Created AudioServiceConnection");

        mLocationHelper = new LocationHelper(this);
        profiler.lapTime("Created LocationHelper");

        mAudioHelper = new AudioHelper(this);
        profiler.lapTime("Created AudioHelper");

        // The player lookup and the purge below both need this helper, so it must be created
        // first.
        mDatabaseHelper = TheWalkProductionDatabaseHelper.getHelper(this);
        profiler.lapTime("Created database helper");

        mCurrentPlayer = Player.getDefaultPlayer(mDatabaseHelper.getWritableDatabase());
        profiler.lapTime("Got current player");

        purgeOldRecords(mDatabaseHelper.getWritableDatabase());
        profiler.lapTime("Purged old records");

        TextureManager.init(this);
        profiler.lapTime("Initialised TextureManager");

        // Restoring has three outcomes: a valid state with a loadable mission becomes the game
        // controller; an unloadable mission or a failed checkState leaves mGameController null; a
        // missing or unparsable file does the same via ReadStateException.
        try {
            MissionState state = readState();
            profiler.lapTime("Read state");
            if (checkState(state)) {
                try {
                    mGameController = new GameController(state, getPlayer());
                    Log.i(TAG, "Restored state");
                    profiler.lapTime("Restored state");
                }
                catch (LoadMissionException e) {
                    Log.i(TAG, "Ignored state with unloadable mission.");
                }
            }
            else {
                Log.w(TAG, "Ignored corrupted state");
            }
        } catch (ReadStateException e) {
            Log.i(TAG, "Could not read state, no mission in progress.");
            profiler.lapTime("Checked for existing state and found none");
        }

        // The manager can only have been set through setWalkServiceManager, so this runs only if
        // that happened before this point.
        if (mWalkServiceManager != null) {
            mWalkServiceManager.manageWalkService(getGameController());
        }
        profiler.lapTime("Managed the WalkService");

        updateAdaptiveFitnessEnabled();
        profiler.lapTime("Cached the user's adaptive fitness enabled setting");
        updateAutoplayAudio();
        profiler.lapTime("update autplay audio compeleted");
        updateAudioUnlockNotifications();
        profiler.lapTime("update audio unlock notifications completed");

        // Run the upgrade tasks for the previously stored build
        checkUpgrade();
        profiler.lapTime("upgrade check complete");

        profiler.finish();
    }

    /**
     * Deletes rows older than the start of today from the accelerometer and fit report tables; a
     * failure on one table is logged and does not stop the other.
     */
    private void purgeOldRecords(SQLiteDatabase sqLiteDB) {

        final double toDateInEpoch;
        {
            Calendar c = Calendar.getInstance();
            // The cutoff is the start of the current day (midnight), in seconds since the epoch,
            // so only records stamped before today are deleted.
            c.set(Calendar.HOUR_OF_DAY,0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Dividing by 1000.0 keeps a double, so the cutoff is concatenated into the SQL as
            // text such as 1.7E9, which SQLite reads as a numeric literal.
            toDateInEpoch = c.getTime().getTime() / 1000.0;
        }

        // accelerometer records
        {
            // A throwaway model instance is created only to ask it for its table name.
            final String accelTableName = new AccelerometerReport().getTableName();
            String whereClause = "timestamp < " + toDateInEpoch;
            try {
                sqLiteDB.execSQL("DELETE FROM " + accelTableName + " WHERE " + whereClause);
            }
            catch (RuntimeException e) {
                Crashlytics.getInstance().core.logException(e);
                Log.e(TAG, "exception deleting old accelerometer records");
            }
        }

        // polled fit records
        {
            final String fitTableName = new FitUpdateReport().getTableName();
            String whereClause = "timestamp < " + toDateInEpoch;
            try {
                sqLiteDB.execSQL("DELETE FROM " + fitTableName + " WHERE " + whereClause);
            }
            catch (RuntimeException e) {
                Crashlytics.getInstance().core.logException(e);
                Log.e(TAG, "exception deleting old fit records");
            }
        }
    }

    /**
     * Stores the current build number asynchronously through apply().
     */
    public void saveVersionNumber() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(KEY_APP_BUILD, APP_BUILD_INT);
        editor.apply();
    }

    /**
     * A fresh install reads the stored build as 0, so it runs every upgrade task below.
     * saveVersionNumber then runs whether or not any task ran, so the stored build always ends
     * equal to APP_BUILD_INT.
     */
    public void checkUpgrade() {
        int previousVersion = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(KEY_APP_BUILD, 0);

        if (APP_BUILD_INT > previousVersion) {
            // Run the upgrade tasks for each build older than the current one.
            if (previousVersion < 20) {
                // Unlock every mission ordered before the highest unlocked mission
                SQLiteDatabase sqLiteDB = getDatabaseHelper().getWritableDatabase();
                // Ordinal numbers are stored as strings and parsed here; a value that is not an
                // integer throws NumberFormatException out of onCreate.
                List<MissionSummary> unlockedMissions = getUnlockedMissions();
                int highestMissionNumber = 0;
                for (MissionSummary mission : unlockedMissions) {
                    if (Integer.parseInt(mission.getMissionOrdinalNumber()) > highestMissionNumber) {
                        highestMissionNumber = Integer.parseInt(mission.getMissionOrdinalNumber());
                    }
                }
                // Example: unlocked ordinals 3 and 7 give a highest of 7, so missions with
                // ordinals 1 to 6 are unlocked and 7 itself stays as it was.
                for (MissionSummary mission : getAllMissions()) {
                    if (Integer.parseInt(mission.getMissionOrdinalNumber()) < highestMissionNumber) {
                        mCurrentPlayer.unlockMission(mission, sqLiteDB);
                    }
                }
            }

            // Independent of the check above, so a build older than 20 runs both tasks in order.
            if (previousVersion < 24) {
                // Players who completed E23 get E24 unlocked again
                boolean playerFinishedE23 = getPlayer().isMissionCompleted("TW-E23", getDatabaseHelper().getReadableDatabase());
                if(playerFinishedE23) {
                    SQLiteDatabase sqLiteDB = getDatabaseHelper().getWritableDatabase();
                    mCurrentPlayer.unlockMission("TW-E24", sqLiteDB);
                }
            }
        }
        // save version nr
        saveVersionNumber();

    }
    /**
     * Closes the production helper before swapping in the test helper, then reloads the default
     * player from the new database; cached missions and the game controller are left untouched.
     */
    public void switchToTestDatabase() {
        mDatabaseHelper.close();
        mDatabaseHelper = TheWalkTestDatabaseHelper.getHelper(this);
        mCurrentPlayer = Player.getDefaultPlayer(mDatabaseHelper.getWritableDatabase());
    }

    public LocationHelper getLocationHelper() {
        return mLocationHelper;
    }

    public TheWalkDatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    public Player getPlayer() {
        return mCurrentPlayer;
    }

    public void savePlayer() {
        mCurrentPlayer.update(mDatabaseHelper.getWritableDatabase());
    }

    public void setAudioService(AudioService audioService) {
        mAudioService = audioService;
    }

    @Nullable
    public WalkServiceManager getWalkServiceManager() {
        return mWalkServiceManager;
    }

    /**
     * Equivalent to passing no last-played content, so the LAST_AUDIO extra is omitted.
     */
    public void startAudioService(ArrayList<String> playlist) {
        startAudioService(playlist, null);
    }

    /**
     * Starts the audio service with a PLAY intent and then binds to it. Starting keeps the service
     * alive beyond the binding, and binding gives access to the instance through the connection.
     */
    public void startAudioService(ArrayList<String> playlist, String lastPlayedContentCode) {
        Intent playAudioIntent = new Intent(this, AudioService.class);
        playAudioIntent.setAction("com.dalralix.thewalk.action.PLAY");
        // this should ensure intents are distinguishable
        playAudioIntent.putExtra("INTENT_UID", System.nanoTime());
        // The list is passed to the intent as a String array.
        playAudioIntent.putExtra("PLAYLIST",
                playlist.toArray(new String[playlist.size()]));
        if (lastPlayedContentCode != null) {
            playAudioIntent.putExtra("LAST_AUDIO", lastPlayedContentCode);
        }
        startService(playAudioIntent);
        bindAudioService();
    }

    /**
     * Requires both a bound connection and a service instance already delivered through
     * setAudioService; otherwise it logs and returns without stopping anything.
     */
    public void stopAudioService() {
        if (!isAudioServiceBound() || null == mAudioService) {
            Log.e(TAG, "Tried to stop AudioService when it's not bound or intialised...");
            return;
        }

        // Playback is stopped on the instance before the service is stopped and unbound, and the
        // reference is cleared before AudioHelper is told the service is gone.
        mAudioService.stopMediaPlayer();
        Intent audioServiceIntent = new Intent(this, AudioService.class);
        stopService(audioServiceIntent);
        unbindAudioService();

        mAudioService = null;
        mAudioHelper.onAudioServiceDisconnected();
    }

    /**
     * Bind the application to the AudioService.
     */
    private void bindAudioService() {
        Intent bindIntent = new Intent(this, AudioService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(bindIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        mAudioServiceBound = true;
    }

    /**
     * Unbind the application from the AudioService, if it is bound.
     */
    private void unbindAudioService() {
        if (mAudioServiceBound) {
            unbindService(mAudioServiceConnection);
            mAudioServiceBound = false;
        }
    }

    public boolean isAudioServiceBound() {
        return this.mAudioServiceBound;
    }

    /**
     * Parsed with Gson from the raw static_mission_data resource on the first call; later calls
     * return the same array, whose order sets the order of getUnlockedMissions.
     */
    public MissionSummary[] getAllMissions() {
        if(mMissionIndex == null) {
            Profiler profiler = Profiler.NULL_PROFILER;
            mMissionIndex = mGson.fromJson(RawStringHelper.getString(this, R.raw.static_mission_data),
                    MissionSummary[].class);
            profiler.lapTime("Deserialisation with GSON");
            profiler.finish();
        }

        return mMissionIndex;
    }

    /**
     * Filters the mission index by the player's unlocked codes while keeping index order. Each
     * matched code is removed from the list, so a second index entry with the same code is
     * skipped; this needs the returned list to be mutable.
     */
    public List<MissionSummary> getUnlockedMissions() {
        List<String> unlockedMissionCodes =
                MissionCompletionRecord.getUnlockedMissionCodes(getPlayer(), getDatabaseHelper().getReadableDatabase());
        List<MissionSummary> unlockedMissions = new ArrayList<MissionSummary>();

        for(MissionSummary mission : getAllMissions()) {
            if(unlockedMissionCodes.contains(mission.getMissionCode())) {
                unlockedMissions.add(mission);
                unlockedMissionCodes.remove(mission.getMissionCode());
            }
        }

        return unlockedMissions;
    }

    /**
     * Makes two passes over the same array: the first counts story missions so the result can be
     * sized exactly, and the second fills it.
     */
    private MissionSummary[] filterForStoryMissions(MissionSummary[] allMissions) {
        int len = 0;
        for(MissionSummary mission : allMissions) {
            if(mission.isStoryMission()) len++;
        }

        MissionSummary[] storyMissions = new MissionSummary[len];
        int i = 0;
        for(MissionSummary mission : allMissions) {
            if(mission.isStoryMission()) { storyMissions[i] = mission; i++; }
        }
        return storyMissions;
    }

    /**
     * Loads a mission on first request and caches it. If loadMission throws, nothing is stored and
     * the next call retries.
     */
    public Mission getMission(String missionCode) throws LoadMissionException {
        if (!mMissions.containsKey(missionCode))
            mMissions.put(missionCode, loadMission(missionCode));

        return mMissions.get(missionCode);
    }

    private Mission loadMission(String missionCode) throws LoadMissionException {
        // Example: code TW-E24 is read from the asset path missions/TW-E24.json.
        String jsonRelPath = "missions/" + missionCode + ".json";
        String myJson = RawStringHelper.getAsset(this, jsonRelPath);

        // A null asset string is reported as LoadMissionException carrying the asset path.
        if (myJson == null) {
            throw new LoadMissionException(jsonRelPath);
        }

        return mGson.fromJson(myJson, Mission.class);
    }

    public GameController getGameController() {
        return mGameController;
    }

    /**
     * Serialises the state to JSON and overwrites state.json in private app storage; IO failures
     * are only printed, so callers cannot tell a write failed.
     */
    public void writeState(MissionState missionState) {
        String json = mGson.toJson(missionState);

        try {
            FileOutputStream outputStream = openFileOutput("state.json", Context.MODE_PRIVATE);
            outputStream.write(json.getBytes());
            outputStream.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Opens state.json and parses it with Gson; try-with-resources closes both the reader and the
     * stream. An empty file makes Gson return null rather than throw, which checkState rejects.
     */
    public MissionState readState() throws ReadStateException {
        try (FileInputStream is = openFileInput("state.json");
             InputStreamReader missionStateReader = new InputStreamReader(is)) {

            return mGson.fromJson(missionStateReader, MissionState.class);

        } catch (IOException | JsonParseException e) {
            // A missing, unreadable or malformed file becomes ReadStateException.
            throw new ReadStateException();
        }
    }

    /**
     * A state counts as usable only if it is non-null and has at least one active path ID.
     */
    private boolean checkState(MissionState state) {
        return state != null
                && state.getActivePathIDs() != null && state.getActivePathIDs().length > 0;
    }

    /**
     * Removing the file means the next onCreate finds no mission to restore.
     */
    public void deleteState() {
        deleteFile("state.json");
    }

    /**
     * Replaces the current controller before checking for the manager, so even when this throws,
     * the new controller stays assigned.
     */
    public GameController startMission(Mission mission, Route route) {
        mGameController = new GameController(mission, getPlayer(), route);

        // If all is well then walk service manager should be non-null...
        if (mWalkServiceManager == null) throw new RuntimeException("starting mission but now walk service manager available!");

        mWalkServiceManager.manageWalkService(getGameController());

        return mGameController;
    }

    /**
     * Sets up a controller for planning without handing it to the walk service manager;
     * onEndMissionPlanning does that step later.
     */
    public GameController startMissionPlanning(Mission mission, Route route) {
        mGameController = new GameController(mission, getPlayer(), route);

        // don't need to manage walkservice manager yet...

        return mGameController;
    }

    public void onEndMissionPlanning() {
        // If all is well then walk service manager should be non-null...
        if (mWalkServiceManager != null) {
            mWalkServiceManager.manageWalkService(getGameController());
        }
    }

    /**
     * Drops the controller and its saved file only when there is no mission state or the player
     * has acknowledged that the mission finished; an unfinished mission is kept so it can be
     * resumed.
     */
    public void cleanUpGameController() {
        if(mGameController != null &&
                (mGameController.getMissionState() == null || mGameController.getMissionState()
                        .hasPlayerAcknowledgedMissionFinished())) {
            mGameController = null;
            deleteState();
        }
    }

    public AudioHelper getAudioHelper() {
        return mAudioHelper;
    }

    public AudioService getAudioService() {
        return mAudioService;
    }

    /**
     * Opens the APK expansion zip through the expansion library using the fixed version arguments
     * given here.
     */
    public ZipResourceFile loadExpansionFile() throws IOException {
        return APKExpansionSupport.getAPKExpansionZipFile(this, 24, 0);
    }

    /**
     * Returns null if the expansion file cannot be opened; otherwise it returns the library's
     * descriptor for the path.
     */
    public AssetFileDescriptor getExpansionAssetDescriptor(String path) {
        if (mExpansionFile == null) {
            try {
                this.mExpansionFile = loadExpansionFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // Also covers the expansion library returning null without throwing.
        if (mExpansionFile != null) {
            return mExpansionFile.getAssetFileDescriptor(path);
        } else {
            return null;
        }
    }

    /**
     * Like getExpansionAssetDescriptor but returns a stream, and also returns null when the path
     * cannot be read from the zip.
     */
    public InputStream getExpansionAssetInputStream(String path) {
        if (mExpansionFile == null) {
            try {
                this.mExpansionFile = loadExpansionFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (mExpansionFile != null) {
            try {
                return mExpansionFile.getInputStream(path);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Matches by mission code, not object identity, and is false when no controller exists.
     */
    public boolean isPlayingMission(MissionSummary missionSummary) {
        return mGameController != null
                && mGameController.getMission()
                    .getMissionCode().equals(missionSummary.getMissionCode());
    }

    /**
     * Handles each sensor update. The location is tagged on a best-effort basis, then the report
     * is stored before the controller sees it, so it is saved even if no mission is active. The
     * progress notification is refreshed, and the unlock notification too when that preference is
     * on.
     */
    @Override
    public void onNewReport(UpdateReport updateReport) {
        // Tag the report with the current location, if there is one
        try {
            Location location = getLocationHelper().getLocation();
            if (null != location) {
                updateReport.setLocationLatitude(location.getLatitude());
                updateReport.setLocationLongitude(location.getLongitude());
            }
        }
        catch (LocationClientNotConnected unused) {
            // continue gracefully
        }

        updateReport.insert(getDatabaseHelper().getWritableDatabase());
        if (mGameController != null) {
            mGameController.update(updateReport);
        }

        if (mWalkServiceManager != null) {
            mWalkServiceManager.updateMissionProgressNotification();
        }

        if (mWalkServiceManager != null && audioUnlockNotifications) {
            mWalkServiceManager.updateUnlockNotification();
        }
    }

    public void updateAdaptiveFitnessEnabled() {
        adaptiveFitnessEnabled =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("key_adaptive_fitness", false);
    }

    public void updateAutoplayAudio() {
        autoplayAudioEnabled =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("key_autoplay_audio", false);
    }

    public void updateAudioUnlockNotifications() {
        audioUnlockNotifications =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("key_audio_unlock_notifications", false);
    }

    /**
     * Unlike the other cached flags, this one defaults to true when the preference has never been
     * set.
     */
    public void updateGoogleFitTrackingPreference() {
        googleFitTrackingEnabled =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("key_google_fit", true);
    }

    public boolean isTutorialComplete() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_tutorial_complete", false);
    }

    /**
     * Stored asynchronously with apply(), so isTutorialComplete in the same process reads the new
     * value at once.
     */
    public void setTutorialComplete() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("key_tutorial_complete", true);
        editor.apply();
    }

    public Mission getMostRecentMission() {
        return mMissions.get(mMostRecentMissionCode);
    }

    public void setMostRecentMissionCode(String mostRecentMission) {
        this.mMostRecentMissionCode = mostRecentMission;
    }

    public void updateGraphicsSettings() {
        useLowGraphics =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("key_low_graphics", false);
    }

    /**
     * Passes the current controller, which may be null, straight to the new manager, so a
     * controller set earlier is handed over; a null manager argument throws here.
     */
    public void setWalkServiceManager(WalkServiceManager walkServiceManager) {
        this.mWalkServiceManager = walkServiceManager;

        // If all is well then the game controller should be non-null...
        walkServiceManager.manageWalkService(getGameController());
    }
}
