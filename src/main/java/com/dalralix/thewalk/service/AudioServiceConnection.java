package com.dalralix.thewalk.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalralix.thewalk.WalkApplication;

/**
 * Hands the bound AudioService to the application and tells its AudioHelper.
 */
public class AudioServiceConnection implements ServiceConnection {

    private final WalkApplication mApplication;

    public AudioServiceConnection(WalkApplication application) {
        mApplication = application;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
        AudioService service = ((AudioService.AudioServiceBinder) serviceBinder).getService();
        mApplication.setAudioService(service);
        mApplication.getAudioHelper().onAudioServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        mApplication.setAudioService(null);
        mApplication.getAudioHelper().onAudioServiceDisconnected();
    }
}
