// Stands in for the APK expansion downloader library's DownloadProgressInfo
// (com.google.android.vending.expansion.downloader), which no registry here serves: bytes done and
// bytes in all of a download.
package com.google.android.vending.expansion.downloader;

/**
 * Lacks the real class's time-remaining and speed fields.
 */
public class DownloadProgressInfo {

    public long mOverallTotal;
    public long mOverallProgress;
}
