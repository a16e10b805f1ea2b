/*
 * Stand-in for Google's Firebase Cloud Messaging: Google's servers cannot be reached here, so no message
 * arrives by itself; a test or the device driver delivers one by calling onMessageReceived on the app's
 * service (e.g. one made with Robolectric.setupService), on the main thread, as Firebase would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Receives the push messages sent to this app. */
public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
