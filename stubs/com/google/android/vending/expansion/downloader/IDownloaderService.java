// Stands in for the APK expansion downloader library's IDownloaderService
// (com.google.android.vending.expansion.downloader), which no registry here serves: what a client
// asks of the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The library's interface also has pause, resume and abort requests.
 */
public interface IDownloaderService {

    /** Makes clientMessenger the one the service reports to, and reports the current state. */
    void onClientUpdated(Messenger clientMessenger);
}
