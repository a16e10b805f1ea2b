package com.ralnotor.troposphere.expansion.apk;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the expansion file when ExpansionApkDownloaderActivity asks for it (it names this class). No
 * licence key is kept in this source: a release build puts the app's key from the Play Console here. The
 * stand-in downloader needs none, as its licence check always refuses.
 */
public class ExpansionFileDownloaderService extends DownloaderService {
    /** Salt for the licence response cache: 20 bytes of the app's own, no secret. */
    private static final byte[] SALT = new byte[]{
            7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84
    };

    @Override
    public String getPublicKey() {
        return "";
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    /** None: the app has no alarm receiver, and the stand-in downloader never schedules a retry. */
    @Override
    public String getAlarmReceiverClassName() {
        return null;
    }
}
