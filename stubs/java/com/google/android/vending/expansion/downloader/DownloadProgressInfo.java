/*
 * Stand-in for Google Play's APK expansion downloader library: it is not served to this build, and the
 * Google Play licence server it needs cannot be reached here, so the licence check always refuses and no
 * file is ever downloaded.
 */
package com.google.android.vending.expansion.downloader;

/** How far a download (or a check of the downloaded file) has come. */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    /** Milliseconds. */
    public long mTimeRemaining;
    /** Bytes per millisecond. */
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
