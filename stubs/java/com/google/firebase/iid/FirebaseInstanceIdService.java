/*
 * Stand-in for Google's Firebase Instance ID: Google's servers, which issue the push token, cannot be reached
 * here, so the token is made locally.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Told when the token changes. The stand-in never tells it by itself: whoever changes the token
 * (FirebaseInstanceId.deleteInstanceId(), in a test) calls onTokenRefresh, as Firebase would.
 */
public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
