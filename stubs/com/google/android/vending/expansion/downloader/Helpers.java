// Stands in for the APK expansion downloader library's Helpers
// (com.google.android.vending.expansion.downloader), which no registry here serves: the text shown
// for each download state (res/values/downloader_strings.xml).
package com.google.android.vending.expansion.downloader;

public class Helpers {

    public static int getDownloaderStringResourceIDFromState(int state) {
        // Unlike the library, every other state gives the unknown-state text.
        switch (state) {
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.downloader_state_failed_fetching_url;
            default:
                return R.string.downloader_state_unknown;
        }
    }
}
