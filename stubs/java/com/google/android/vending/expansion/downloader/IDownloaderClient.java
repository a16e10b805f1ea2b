/*
 * Stand-in for Google Play's APK expansion downloader library: it is not served to this build, and the
 * Google Play licence server it needs cannot be reached here, so the licence check always refuses and no
 * file is ever downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** The side that shows a download: told of the service, of state changes and of progress. */
public interface IDownloaderClient {
    /** Google Play did not confirm the licence, so the download could not start. */
    int STATE_FAILED_UNLICENSED = 15;

    /** m reaches the download service: pass it to {@link DownloaderServiceMarshaller#CreateProxy(Messenger)}. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
