/*
 * Stand-in for Google's Firebase Cloud Messaging: Google's servers cannot be reached here, so messages are
 * made by whoever delivers them (a test or the device driver) with the public constructor.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** A push message: its data pairs and, unless it is data-only, a notification to show. */
public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;

    /**
     * @param data             the message's key-value pairs (copied)
     * @param notificationBody the text of the notification to show, or null for a data-only message
     */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        mData = new HashMap<>(data);
        mNotification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
