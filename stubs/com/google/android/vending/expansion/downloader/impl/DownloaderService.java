// Stands in for the APK expansion downloader library's DownloaderService
// (com.google.android.vending.expansion.downloader.impl), which no registry here serves. The store's
// download server, which says where the expansion file is, can't be had here, so a started service
// reports to its client that it could not fetch the file. It never reports completion. Subclasses
// (declared as services in the manifest) need add nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

/**
 * Unlike the library's abstract class, it asks subclasses for no public key, salt or alarm
 * receiver.
 */
public class DownloaderService extends Service implements IDownloaderService {

    private final Messenger mServiceMessenger = DownloaderServiceMarshaller.CreateStub(this);
    private Messenger mClientMessenger;
    // 0 until a start command has tried to fetch the file.
    private int mState;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mState = IDownloaderClient.STATE_FAILED_FETCHING_URL;
        reportState();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        reportState();
    }

    private void reportState() {
        if (mClientMessenger != null && mState != 0) {
            DownloaderClientMarshaller.sendDownloadStateChanged(mClientMessenger, mState);
        }
    }
}
