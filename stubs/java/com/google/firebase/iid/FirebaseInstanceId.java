/*
 * Stand-in for Google's Firebase Instance ID: Google's servers, which issue the push token, cannot be reached
 * here, so the token is made locally.
 */
package com.google.firebase.iid;

import java.util.UUID;

/** The token that push messages are addressed to. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /** Made once per process; a real token lasts for the install until Firebase refreshes it. */
    private static final String TOKEN = "local-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return TOKEN;
    }
}
