package com.dalralix.thewalk.service;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's own expansion file downloader service, started by OBBDownloadFragment when the
 * expansion file is missing. It holds no store key: the store's download server can't be reached
 * from this build, so it runs the downloader as it is.
 */
public class WalkOBBDownloaderService extends DownloaderService {
}
