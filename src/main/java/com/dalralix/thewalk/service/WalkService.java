package com.dalralix.thewalk.service;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * A service that tracks the player's walking: the accelerometer or Google Fit.
 */
public interface WalkService {
    void setEngineAlarm(long interval);
    void onAlarm();
    void updateMissionProgressNotification();
    void updateUnlockNotification();
    void startChallenge();
    void onConnectionResult(Activity activity, ConnectionResult connectionResult);
    void onActivityResult(Context context, int requestCode);
    void stop();
}
