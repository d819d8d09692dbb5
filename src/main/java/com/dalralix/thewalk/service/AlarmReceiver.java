package com.dalralix.thewalk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalralix.thewalk.WalkApplication;

/**
 * Woken by the alarm AccelerometerService sets for its next poll; hands it to the walk service.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WalkServiceManager walkServiceManager = WalkApplication.getInstance().getWalkServiceManager();
        if (walkServiceManager != null) {
            walkServiceManager.onAlarm();
        }
    }
}
