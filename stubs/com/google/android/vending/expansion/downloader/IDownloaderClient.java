// Stands in for the APK expansion downloader library's IDownloaderClient
// (com.google.android.vending.expansion.downloader), which no registry here serves: what a
// downloader service reports to the screen showing the download, and the states it reports.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {

    /**
     * The library defines many more states than these two.
     */
    int STATE_COMPLETED = 1;
    /** The store's download server could not be asked where the expansion file is. */
    int STATE_FAILED_FETCHING_URL = 2;

    /** Called with the service's messenger once the client's stub is bound to the service. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
