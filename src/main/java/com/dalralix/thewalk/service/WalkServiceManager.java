package com.dalralix.thewalk.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.UpdateReportReceiver;
import com.dalralix.thewalk.service.accelerometer.AccelerometerService;
import com.dalralix.thewalk.service.accelerometer.AccelerometerServiceConnection;
import com.dalralix.thewalk.service.googlefit.FitService;
import com.dalralix.thewalk.service.googlefit.FitServiceConnection;

/**
 * Starts and stops AccelerometerService or FitService.
 *
 */
public class WalkServiceManager {

    private static final String TAG = WalkServiceManager.class.getSimpleName();
    protected static final boolean DLOG = false;  // Don't submit with true

    private final Context mAppContext;
    private final SharedPreferences mPreferences;
    private final UpdateReportReceiver mReportReceiver;

    private WalkService mWalkService;

    private boolean mWalkServiceBound = false;
    protected ServiceConnection mWalkServiceConnection;
    // Whether the service was started as FitService (before a start, the setting), so that the
    // one that runs is the one stopped.
    private boolean mUsingGoogleFit;


    public WalkServiceManager(Context applicationContext, UpdateReportReceiver updateReceiver) {
        mAppContext = applicationContext;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        mUsingGoogleFit = mPreferences.getBoolean("key_google_fit", true);
        mReportReceiver = updateReceiver;

    }

    /** Starts the walk service if activity should be tracked (the "always track activity" setting
     * is on, or a mission is in progress) and it is not already running; otherwise stops it. */
    public void manageWalkService(@Nullable GameController gameController) {
        // With a null controller both flags are false, so only the "always track activity" setting
        // can keep the service running.
        boolean challengeCountdown = gameController != null && !gameController.getMission().isStoryMission();
        boolean isChallengeInProgress = gameController != null && gameController.getMissionStatus() == GameController.MissionStatus.IN_PROGRESS;
        manageWalkService(challengeCountdown, isChallengeInProgress);
    }

    public void manageWalkService(boolean challengeCountdown, boolean isChallengeInProgress) {
        final boolean ALWAYS_TRACK_ACTIVITY = PreferenceManager.getDefaultSharedPreferences(mAppContext).getBoolean("key_always_track_activity", false);

        // When the setting is on, the service is never stopped here, even once no challenge is in
        // progress.
        if (ALWAYS_TRACK_ACTIVITY) {
            // A bound connection that has not delivered its service yet is not bound again.
            if (mWalkService == null && !mWalkServiceBound) {
                mWalkServiceBound = startWalkService(mAppContext, challengeCountdown);
            }
        } else {
            if (isChallengeInProgress) {
                if (mWalkService == null && !mWalkServiceBound) {
                    mWalkServiceBound = startWalkService(mAppContext, challengeCountdown);
                }
            } else {
                stopWalkService();
            }
        }
    }

    private Intent getServiceIntent(Context context, boolean isUsingGoogleFit) {
        return isUsingGoogleFit ?
                new Intent(context, FitService.class)
                : new Intent(context, AccelerometerService.class);
    }

    /** Starts the WalkService. */
    private boolean startWalkService(Context context, boolean isChallengeCountdown) {
        final boolean USE_GOOGLE_FIT = mPreferences.getBoolean("key_google_fit", true);
        mUsingGoogleFit = USE_GOOGLE_FIT;
        Intent serviceIntent = getServiceIntent(context, USE_GOOGLE_FIT);

        // Started as well as bound so the service outlives the unbind; stopWalkService calls
        // stopService for the same reason.
        context.startService(serviceIntent);

        if (USE_GOOGLE_FIT) {
            mWalkServiceConnection = new FitServiceConnection(mReportReceiver, this, isChallengeCountdown);
        } else {
            mWalkServiceConnection = new AccelerometerServiceConnection(this, isChallengeCountdown);
        }

        // The returned flag is kept so unbindWalkService only unbinds a connection that actually
        // bound.
        return context.bindService(serviceIntent, mWalkServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called back by the service connection; isChallengeCountdown is the value captured when the
     * connection was made.
     */
    public void setWalkService(WalkService service, boolean isChallengeCountdown) {
        mWalkService = service;
        if (isChallengeCountdown && mWalkService != null) {
            service.startChallenge();
        }
    }

    /** Stops the WalkService. */
    public void stopWalkService() {
        if (mWalkService != null) {
            mWalkService.stop();
        }

        // The service class is the one it was started with, even if key_google_fit changed since.
        Intent serviceIntent = getServiceIntent(mAppContext, mUsingGoogleFit);

        mAppContext.stopService(serviceIntent);
        // Unbinding is skipped when bindService returned false, since unbinding an unregistered
        // connection throws.
        unbindWalkService(mWalkServiceConnection);
        mWalkService = null;
    }

    private void unbindWalkService(ServiceConnection serviceConnection) {
        if (mWalkServiceBound) {
            mAppContext.unbindService(serviceConnection);
            mWalkServiceBound = false;
        }
    }

    /** Wrapper to call setEngineAlarm on WalkService. */
    public void setEngineAlarm(long milliseconds) {
        if (mWalkService != null) {
            mWalkService.setEngineAlarm(milliseconds);
        }
    }

    public void onAlarm() {
        if (mWalkService != null) {
            mWalkService.onAlarm();
        }
    }

    /** Wrapper to call updateMissionProgressNotification on WalkService. */
    public void updateMissionProgressNotification() {
        if (mWalkService != null) {
            mWalkService.updateMissionProgressNotification();
        }
    }

    /** Wrapper to call updateUnlockNotification on WalkService. */
    public void updateUnlockNotification() {
        if (mWalkService != null) {
            mWalkService.updateUnlockNotification();
        }
    }

    /**
     * True only between the connection delivering a service and the next stopWalkService.
     */
    public boolean serviceIsAttached() {
        return mWalkService != null;
    }

    /** Wrapper to call onConnectionResult on WalkService. */
    public void onConnectionResult(Activity activity, ConnectionResult result) {
        if (mWalkService != null) {
            mWalkService.onConnectionResult(activity, result);
        }
    }

    /** Wrapper to call onActivityResult on WalkService. */
    public void onActivityResult(Context context, int result) {
        if (mWalkService != null) {
            mWalkService.onActivityResult(context, result);
        }
    }



}
