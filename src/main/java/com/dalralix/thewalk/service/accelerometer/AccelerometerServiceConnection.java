/*
 * Passes the AccelerometerService to WalkServiceManager when binding succeeds, and null when the
 * connection drops. The hasChallengeCountdown flag given at construction goes unchanged with every
 * call.
 */
package com.dalralix.thewalk.service.accelerometer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalralix.thewalk.service.WalkServiceManager;

/**
 * Hands the bound AccelerometerService to the WalkServiceManager.
 */
public class AccelerometerServiceConnection implements ServiceConnection {

    private static final String TAG = AccelerometerServiceConnection.class.getSimpleName();
    private static final boolean DLOG = false;

    private final WalkServiceManager mWalkServiceManager;
    private final boolean hasChallengeCountdown;

    public AccelerometerServiceConnection(WalkServiceManager walkServiceManager, boolean hasChallengeCountdown) {
        mWalkServiceManager = walkServiceManager;
        this.hasChallengeCountdown = hasChallengeCountdown;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
        // The cast succeeds only for the WalkServiceBinder returned by
        // AccelerometerService.onBind, which means a service bound in the same process.
        final AccelerometerService.WalkServiceBinder binder = (AccelerometerService.WalkServiceBinder) serviceBinder;
        final AccelerometerService service = binder.getService();

        mWalkServiceManager.setWalkService(service, hasChallengeCountdown);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Passing null lets the manager drop its reference to the disconnected service.
        mWalkServiceManager.setWalkService(null, hasChallengeCountdown);
    }
}
