/*
 * Stand-in for Google Play's APK expansion downloader library: it is not served to this build, and the
 * Google Play licence server it needs cannot be reached here, so the licence check always refuses and no
 * file is ever downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.io.File;

/** Starts the download service when needed and connects clients to it. */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /** A connection for client; its calls arrive on the main looper while it is connected. */
    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new Stub(client);
    }

    /**
     * NO_DOWNLOAD_REQUIRED when the main expansion file of this version is in the OBB directory. Otherwise the
     * service checks the licence (always refused here; connected clients are then told
     * {@link IDownloaderClient#STATE_FAILED_UNLICENSED}) and LVL_CHECK_REQUIRED is returned.
     *
     * @throws PackageManager.NameNotFoundException when the app's own package cannot be found
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        String fileName = Helpers.getExpansionAPKFileName(context, true, versionCode);
        if (new File(Helpers.generateSaveFileName(context, fileName)).exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        DownloaderService.checkLicence();
        return LVL_CHECK_REQUIRED;
    }

    private static final class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Messenger mMessenger;
        private boolean mConnected;

        Stub(IDownloaderClient client) {
            mClient = client;
            mMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                if (mConnected && msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    mClient.onDownloadStateChanged(msg.arg1);
                }
                return true;
            }));
        }

        /** Only a started service can be connected to, so nothing comes before a download was asked for. */
        @Override
        public void connect(Context c) {
            mConnected = true;
            if (DownloaderService.isStarted()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (mConnected) {
                        mClient.onServiceConnected(DownloaderService.getMessenger());
                    }
                });
            }
        }

        @Override
        public void disconnect(Context c) {
            mConnected = false;
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }
    }
}
