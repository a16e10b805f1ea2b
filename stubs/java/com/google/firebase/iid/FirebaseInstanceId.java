/*
 * Stand-in for Google's Firebase Instance ID: Google's servers, which issue the push token, cannot be reached
 * here, so the token is made locally.
 */
package com.google.firebase.iid;

import java.util.UUID;

/** The token that push messages are addressed to. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /** Made when first asked for; a real token lasts for the install until Firebase refreshes it. */
    private static String sToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (sToken == null) {
            sToken = "local-" + UUID.randomUUID();
        }
        return sToken;
    }

    /** Drops the token; the next {@link #getToken()} makes a new one. */
    public synchronized void deleteInstanceId() {
        sToken = null;
    }
}
