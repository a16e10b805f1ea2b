/*
 * Stand-in for Google Play's APK expansion downloader library: it is not served to this build, and the
 * Google Play licence server it needs cannot be reached here, so the licence check always refuses and no
 * file is ever downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Talks to the download service through its messenger. */
public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    public static IDownloaderService CreateProxy(Messenger service) {
        return clientMessenger -> {
            Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
            msg.replyTo = clientMessenger;
            try {
                service.send(msg);
            } catch (RemoteException ignored) {
                // The service is gone: there is nothing left to update.
            }
        };
    }
}
