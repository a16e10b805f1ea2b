/*
 * Stand-in for Google Play's APK expansion downloader library: it is not served to this build, and the
 * Google Play licence server it needs cannot be reached here, so the licence check always refuses and no
 * file is ever downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The download service an app extends with its licence key. Its work runs in the app's process on the main
 * looper: the licence check (which always refuses) and the answers to clients.
 */
public abstract class DownloaderService extends Service {
    /** The state the last licence check left; 0 while no download was asked for. */
    private static volatile int sState;

    /** The app's licence key (base64 RSA public key from the Play Console). */
    public abstract String getPublicKey();

    /** Salt for obfuscating the cached licence response. */
    public abstract byte[] getSALT();

    /** The app's BroadcastReceiver that restarts a download on an alarm. */
    public abstract String getAlarmReceiverClassName();

    /** Clients reach the service in process (see {@link #getMessenger()}); it offers no binding. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Asks the licence server for the download: the stand-in server always refuses. */
    static void checkLicence() {
        sState = IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    /** Whether a download was asked for, i.e. whether the service would be running. */
    static boolean isStarted() {
        return sState != 0;
    }

    /** The service's messenger: answers a client update with the current state, sent to the client. */
    static Messenger getMessenger() {
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE && msg.replyTo != null) {
                try {
                    msg.replyTo.send(Message.obtain(null,
                            DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, sState, 0));
                } catch (RemoteException ignored) {
                    // The client is gone.
                }
            }
            return true;
        }));
    }
}
