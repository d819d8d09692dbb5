// Stands in for the APK expansion downloader library's DownloaderServiceMarshaller
// (com.google.android.vending.expansion.downloader), which no registry here serves: carries a
// client's requests to the downloader service through messengers.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {

    private static final String TAG = "DownloaderServiceMarshaller";

    private static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    /** The client's side: sends its requests to the service's messenger. */
    public static IDownloaderService CreateProxy(final Messenger msg) {
        // Only the client-update request is carried, unlike the library's marshaller, which also
        // carries pause, resume and abort.
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                message.replyTo = clientMessenger;
                try {
                    msg.send(message);
                } catch (RemoteException e) {
                    Log.w(TAG, "service gone", e);
                }
            }
        };
    }

    /** The service's side: the messenger whose requests reach the service. */
    public static Messenger CreateStub(final IDownloaderService service) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_REQUEST_CLIENT_UPDATE) {
                    service.onClientUpdated(message.replyTo);
                }
            }
        });
    }
}
