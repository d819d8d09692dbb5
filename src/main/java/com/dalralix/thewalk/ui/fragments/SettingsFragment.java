/*
 * Builds the settings screen from preference XML resources, adding a QA resource first when
 * testing mode is on and then the normal one. Each key is registered with this fragment as a click
 * or change listener. Clicks are dispatched by key to TestingHelper actions, dialogs or
 * MainActivity screens. Changes queue a matching WalkApplication update and a summary refresh on a
 * main-thread handler. updatePreferences fills summaries from game, service, mission and OBB state
 * and from the package version read in onCreate. The activity theme is switched to a dark theme
 * while the view is built and back to AppTheme on pause.
 */
package com.dalralix.thewalk.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.TheWalkProductionDatabaseHelper;
import com.dalralix.thewalk.helpers.TestingHelper;
import com.dalralix.thewalk.service.WalkServiceManager;
import com.dalralix.thewalk.ui.MainActivity;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    // Non-QA settings
    public static final String KEY_ADAPTIVE_FITNESS = "key_adaptive_fitness";
    /**
     * Key constants must match the keys in the preference XML resources, because findPreference
     * looks preferences up by these strings.
     */
    public static final String KEY_GOOGLE_FIT = "key_google_fit";
    public static final String KEY_TUTORIAL = "key_tutorial";
    public static final String KEY_MANUAL = "key_manual";
    public static final String KEY_FAQ = "key_faq";
    public static final String KEY_CREDITS = "key_credits";
    public static final String KEY_DO_DESTROY_RESTART = "key_do_destroy_restart";
    public static final String KEY_AUTOPLAY_AUDIO = "key_autoplay_audio";
    public static final String KEY_AUDIO_UNLOCK_NOTIFICATIONS = "key_audio_unlock_notifications";
    public static final String KEY_LOW_GRAPHICS = "key_low_graphics";

    // Settings for testing purposes only
    public static final String KEY_ALWAYS_CLASSIFY_WALKING = "key_always_classify_walking";
    /**
     * Although listed under testing settings, this key is registered in the normal-layout block of
     * onCreate, so the normal resource has to contain it.
     */
    public static final String KEY_ALWAYS_TRACK_ACTIVITY = "key_always_track_activity";
    public static final String TAG = "SettingsFragment";
    public static final String KEY_TUTORIAL_COMPLETE = "key_tutorial_complete";

    // QA tools
    public static final String KEY_CATEGORY_QA = "key_category_qa";
    public static final String KEY_DO_COMPLETE_MISSION = "key_do_complete_mission";
    public static final String KEY_DO_TEN_MINS = "key_do_ten_mins";
    public static final String KEY_GAME_STATUS = "key_game_status";
    public static final String KEY_SERVICE_STATUS = "key_service_status";
    public static final String KEY_DO_UNLOCK_ALL_MISSIONS = "key_do_unlock_all_missions";
    public static final String KEY_DO_COPY_OBB = "key_do_copy_obb";
    public static final String KEY_DO_DOWNLOAD_OBB = "key_do_download_obb";
    public static final String KEY_BOOST_FIT_DURATION = "key_boost_fit_duration";
    public static final String KEY_SIMULATE_ON_RETURN = "key_simulate_on_return";
    public static final String KEY_SIMULATE_ON_RETURN_MINUTES = "key_simulate_on_return_minutes";

    public static final String KEY_EXPORT_DB = "key_export_database";

    /**
     * Posting to the main looper defers work until the current click or change callback has
     * returned. For changes, that means the new value has already been saved to SharedPreferences
     * when the queued code reads it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * mBuild and mVersion are set only by readPackageInfo and stay null if the package lookup
     * fails.
     */
    private String mBuild;
    private String mVersion;
    /**
     * This is the default shared preferences store, which the preference widgets write to, so
     * values read here reflect the settings screen.
     */
    private SharedPreferences mPreferences;

    /**
     * One shared runnable is posted after each action so the summaries are recomputed from the new
     * state.
     */
    private final Runnable mUpdatePreferencesRunnable = new Runnable() {
        @Override
        public void run() {
            updatePreferences();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before updatePreferences at the end of onCreate, which shows mVersion and
        // mBuild.
        readPackageInfo();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // QA layout
        if (TestingHelper.isTestingModeEnabled()) {
            // addPreferencesFromResource appends, so QA items appear above the normal ones. The QA
            // keys are looked up only after this resource has been added.
            addPreferencesFromResource(R.xml.preferences_qa_mode);
            findPreference(KEY_DO_TEN_MINS).setOnPreferenceClickListener(this);
            findPreference(KEY_DO_COMPLETE_MISSION).setOnPreferenceClickListener(this);
            findPreference(KEY_DO_UNLOCK_ALL_MISSIONS).setOnPreferenceClickListener(this);
            findPreference(KEY_DO_DOWNLOAD_OBB).setOnPreferenceClickListener(this);
            findPreference(KEY_DO_COPY_OBB).setOnPreferenceClickListener(this);
            findPreference(KEY_EXPORT_DB).setOnPreferenceClickListener(this);
            findPreference(KEY_SERVICE_STATUS).setOnPreferenceClickListener(this);
            findPreference(KEY_BOOST_FIT_DURATION).setOnPreferenceClickListener(this);
            // The two simulate-on-return keys have no case in onPreferenceChange's switch, so a
            // change to them only triggers the summary refresh.
            findPreference(KEY_SIMULATE_ON_RETURN).setOnPreferenceChangeListener(this);
            findPreference(KEY_SIMULATE_ON_RETURN_MINUTES).setOnPreferenceChangeListener(this);
        }

        // Normal layout
        addPreferencesFromResource(R.xml.preferences);
        findPreference(KEY_TUTORIAL).setOnPreferenceClickListener(this);
        findPreference(KEY_MANUAL).setOnPreferenceClickListener(this);
        findPreference(KEY_FAQ).setOnPreferenceClickListener(this);
        findPreference(KEY_CREDITS).setOnPreferenceClickListener(this);
        findPreference(KEY_GOOGLE_FIT).setOnPreferenceChangeListener(this);
        findPreference(KEY_ALWAYS_TRACK_ACTIVITY).setOnPreferenceChangeListener(this);
        findPreference(KEY_ADAPTIVE_FITNESS).setOnPreferenceChangeListener(this);
        findPreference(KEY_DO_DESTROY_RESTART).setOnPreferenceClickListener(this);
        findPreference(KEY_AUTOPLAY_AUDIO).setOnPreferenceChangeListener(this);
        findPreference(KEY_AUDIO_UNLOCK_NOTIFICATIONS).setOnPreferenceChangeListener(this);
        findPreference(KEY_LOW_GRAPHICS).setOnPreferenceChangeListener(this);

        // Fills the initial summaries before the screen is first shown.
        updatePreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume, so it is restored after returning from another
        // screen.
        getActivity().getActionBar().setTitle(R.string.action_settings);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the dark theme set in onCreateView.
        getActivity().setTheme(R.style.AppTheme);
    }

    /**
     * Update the summaries for all the preferences, and other things
     * that may have changed upon user interaction
     */
    private void updatePreferences() {
        // QA summaries are guarded by the same testing-mode check as the QA resource, since those
        // preferences exist only in that case.
        if (TestingHelper.isTestingModeEnabled()) {
            findPreference(KEY_GAME_STATUS).setSummary(getGameStatus());
            findPreference(KEY_SERVICE_STATUS).setSummary(getServiceStatus());
            findPreference(KEY_SIMULATE_ON_RETURN_MINUTES).setSummary(getSimulateOnReturnMinutes());
            findPreference(KEY_DO_UNLOCK_ALL_MISSIONS).setSummary(getMissionsUnlocked());
            findPreference(KEY_DO_DOWNLOAD_OBB).setSummary(getObbStatus());

            // The minutes field is enabled only while the simulate-on-return switch is on; the
            // switch reads as false if it was never stored.
            updateSimulateOnReturnMinutesEnabled(mPreferences.getBoolean(KEY_SIMULATE_ON_RETURN, false));
            updateGameButtonsEnabled();
        }

        // The version and build rows use literal keys rather than constants.
        findPreference("key_version").setSummary(mVersion);
        findPreference("key_build").setSummary(mBuild);
    }

    private void updateSimulateOnReturnMinutesEnabled(Boolean newValue) {
        findPreference(KEY_SIMULATE_ON_RETURN_MINUTES).setEnabled(newValue);
    }

    private void updateGameButtonsEnabled() {
        // A game counts as running exactly when a game controller exists; without one, the
        // complete-mission and ten-minutes buttons are disabled.
        boolean isRunning = WalkApplication.getInstance().getGameController() != null;
        findPreference(KEY_DO_COMPLETE_MISSION).setEnabled(isRunning);
        findPreference(KEY_DO_TEN_MINS).setEnabled(isRunning);
    }

    private void readPackageInfo() {
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            // Flags 0 asks for basic package info, which is enough for versionCode and
            // versionName.
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            mBuild = Integer.toString(info.versionCode);
            mVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure only a stack trace is printed, and the version and build summaries get
            // null.
            e.printStackTrace();
        }
    }

    private String getMissionsUnlocked() {
        // Counts unlocked missions against the readable database and formats them, for example "3
        // missions unlocked".
        return Long.toString(WalkApplication.getInstance().getPlayer().
            getUnlockedMissionCount(WalkApplication.getInstance().getDatabaseHelper().getReadableDatabase()))
            + " missions unlocked";
    }

    private CharSequence getSimulateOnReturnMinutes() {
        // The minutes are stored as a string; when none is stored this shows "0 minutes".
        return mPreferences.getString(KEY_SIMULATE_ON_RETURN_MINUTES, "0") + " minutes";
    }

    private CharSequence getServiceStatus() {
        WalkServiceManager walkServiceManager = WalkApplication.getInstance().getWalkServiceManager();

        // A missing service manager and a detached service give the same text.
        if (walkServiceManager == null || !walkServiceManager.serviceIsAttached()) {
            return "Accelerometer service not attached";
        }

        return "Accelerometer service attached";
    }

    private String getObbStatus() {
        return TestingHelper.getOBBStatus(getActivity());
    }

    private void exportDatabase() {
        TheWalkProductionDatabaseHelper.exportDatabase();
    }

    private CharSequence getGameStatus() {
        GameController gc = WalkApplication.getInstance().getGameController();
        if (gc == null) {
            return "No game controller";
        }

        // Maps the four known mission statuses to labels; any other status shows "Unknown!".
        switch (gc.getMissionStatus()) {
            case COMPLETE:
                return "Mission complete";
            case IN_PROGRESS:
                return "Mission in progress";
            case TIMED_OUT:
                return "Mission aborted";
            case SETUP:
                return "Mission setup";
            default:
                return "Unknown!";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up button, acts as a back press and is reported as
        // handled.
        getActivity().onBackPressed();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme is set before super.onCreateView so the inflated list uses it. The background
        // is then set to translucent black (ARGB alpha 0xBB).
        getActivity().setTheme(R.style.HoloDarkTheme);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(0xBB000000);
        return view;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Starts as handled; only the final else branch clears it.
        boolean wasHandled = true;
        String key = preference.getKey();

        if (key.equals(KEY_DO_COMPLETE_MISSION)) {
            TestingHelper.completeMission();
            // The refresh is posted so the summaries show the state TestingHelper has just
            // changed.
            mHandler.post(mUpdatePreferencesRunnable);
        }
        else if (key.equals(KEY_DO_TEN_MINS)) {
            TestingHelper.doMinutesWalking(10);
            Toast.makeText(getActivity(), "10 minutes walked", Toast.LENGTH_SHORT).show();
            mHandler.post(mUpdatePreferencesRunnable);
        }
        else if (key.equals(KEY_BOOST_FIT_DURATION)) {
            // Handled, but nothing to do here
        }
        else if (key.equals(KEY_DO_UNLOCK_ALL_MISSIONS)) {
            TestingHelper.unlockAllMissions();
            mHandler.post(mUpdatePreferencesRunnable);
        }
        else if (key.equals(KEY_DO_DESTROY_RESTART)) {
            // destroyRestart runs only from the positive button; the negative button has no
            // listener and only dismisses the dialog.
            new AlertDialog.Builder(getActivity())
                .setMessage("Performing a factory reset will destroy all preferences and player data in the app, and the app will close. When you re-open the app it will be as if the app is starting for the first time. Are you sure you want to continue?")
                .setPositiveButton("Let's do this", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TestingHelper.destroyRestart();
                    }
                })
                .setNegativeButton("No! Cancel!", null)
                .create()
                .show();
        }
        else if (key.equals(KEY_DO_DOWNLOAD_OBB)) {
            // The dialog is cancelable, and the download starts only when "Okay" is pressed.
            new AlertDialog.Builder(getActivity()).setMessage("The OBB files will download over the internet using the Android Download Manager. Once the download is complete, you must restart the app manually.")
                .setCancelable(true).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TestingHelper.downloadOBBs(getActivity());
                    }
                })
                .create()
                .show();
        }
        else if (key.equals(KEY_DO_COPY_OBB)) {
            // No refresh is posted after copying OBBs or exporting the database, so the OBB
            // summary keeps its old text until the next refresh.
            TestingHelper.installNewOBBs(getActivity());
        }
        else if (key.equals(KEY_EXPORT_DB)) {
            exportDatabase();
        }
        else if (key.equals(KEY_SERVICE_STATUS)) {
            // These branches cast the host activity to MainActivity, so they need this fragment to
            // be hosted by that activity.
            getWalkActivity().showAccelerometerReports();
        }
        else if (key.equals(KEY_TUTORIAL)) {
            getWalkActivity().showTutorial();
        }
        else if (key.equals(KEY_FAQ)) {
            getWalkActivity().showWebView("faq", "FAQ");
        }
        else if (key.equals(KEY_MANUAL)) {
            getWalkActivity().showWebView("manual", "Manual");
        }
        else if (key.equals(KEY_CREDITS)) {
            getWalkActivity().showWebView("credits", "Credits");
        }
        else {
            // A key with no branch shows a toast and returns false, so the click counts as not
            // handled.
            Toast.makeText(getActivity(), "No click handler for this preference", Toast.LENGTH_SHORT).show();
            wasHandled = false;
        }

        return wasHandled;
    }

    private MainActivity getWalkActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final WalkApplication walkApplication = WalkApplication.getInstance();
        Runnable postChangeAction = null;

        // Keys without a case, such as the simulate-on-return ones, leave postChangeAction null,
        // so only the refresh runs.
        switch (preference.getKey()) {
            case KEY_ADAPTIVE_FITNESS:
                postChangeAction = new Runnable() {
                    @Override
                    public void run() {
                        walkApplication.updateAdaptiveFitnessEnabled();
                    }
                };
                break;

            case KEY_GOOGLE_FIT:
                postChangeAction = new Runnable() {
                    @Override
                    public void run() {
                        walkApplication.updateGoogleFitTrackingPreference();
                    }
                };
                break;

            case KEY_ALWAYS_TRACK_ACTIVITY:
                postChangeAction = new Runnable() {
                    @Override
                    public void run() {
                        // With no service manager nothing happens. Otherwise the walk service is
                        // managed against the current game controller, which may be null.
                        WalkServiceManager manager = walkApplication.getWalkServiceManager();
                        if (manager != null) {
                            manager.manageWalkService(walkApplication.getGameController());
                        }
                    }
                };
                break;

            case KEY_AUTOPLAY_AUDIO:
                postChangeAction = new Runnable() {
                    @Override
                    public void run() {
                        walkApplication.updateAutoplayAudio();
                    }
                };
                break;

            case KEY_AUDIO_UNLOCK_NOTIFICATIONS:
                postChangeAction = new Runnable() {
                    @Override
                    public void run() {
                        walkApplication.updateAudioUnlockNotifications();
                    }
                };
                break;

            case KEY_LOW_GRAPHICS:
                postChangeAction = new Runnable() {
                    @Override
                    public void run() {
                        walkApplication.updateGraphicsSettings();
                    }
                };
                break;
        }

        if (postChangeAction != null) {
            // The specific update is posted before the refresh, and the handler runs them in that
            // order.
            mHandler.post(postChangeAction);
        }

        mHandler.post(mUpdatePreferencesRunnable);

        // Returning true lets the preference save the new value, which the posted runnables then
        // read.
        return true;
    }
}
