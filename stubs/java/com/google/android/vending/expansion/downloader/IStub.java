/*
 * Stand-in for Google Play's APK expansion downloader library: it is not served to this build, and the
 * Google Play licence server it needs cannot be reached here, so the licence check always refuses and no
 * file is ever downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** A client's connection to the download service. */
public interface IStub {
    void connect(Context c);

    void disconnect(Context c);

    /** Where the service sends the client's updates. */
    Messenger getMessenger();
}
