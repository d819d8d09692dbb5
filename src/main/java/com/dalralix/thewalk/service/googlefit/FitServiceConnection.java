/*
 * Links a bound FitService to the game. When the service connects, it attaches the update receiver
 * to the service and passes the service to the WalkServiceManager; when the service disconnects,
 * it passes null instead.
 */
package com.dalralix.thewalk.service.googlefit;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalralix.thewalk.UpdateReportReceiver;
import com.dalralix.thewalk.service.WalkServiceManager;

public class FitServiceConnection implements ServiceConnection {

    private static final boolean DLOG = false;
    private static final String TAG = FitServiceConnection.class.getSimpleName();

    private final WalkServiceManager mWalkServiceManager;
    private final boolean hasChallengeCountdown;

    private final UpdateReportReceiver mUpdateReceiver;

    public FitServiceConnection(UpdateReportReceiver updateReceiver,
                                WalkServiceManager walkServiceManager,
                                boolean hasChallengeCountdown) {
        this.mWalkServiceManager = walkServiceManager;
        this.hasChallengeCountdown = hasChallengeCountdown;
        mUpdateReceiver = updateReceiver;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

        // The cast works only when the binder comes from FitService in this process.
        FitService.WalkServiceBinder binder = (FitService.WalkServiceBinder) serviceBinder;
        FitService fitService = binder.getService();
        // Attached before the manager gets the service, so the service already has a receiver when
        // the manager uses it.
        fitService.setUpdateReceiver(mUpdateReceiver);

        mWalkServiceManager.setWalkService(fitService, hasChallengeCountdown);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        // Only the manager's reference is cleared; the receiver stays attached to the service.
        mWalkServiceManager.setWalkService(null, hasChallengeCountdown);
    }
}
