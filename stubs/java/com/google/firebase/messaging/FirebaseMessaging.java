/*
 * Stand-in for Google's Firebase Cloud Messaging: Google's servers cannot be reached here, so topic
 * subscriptions are only recorded, in memory, for the life of the process.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/** Topic subscriptions. */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> TOPICS = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        synchronized (TOPICS) {
            TOPICS.add(topic);
        }
    }

    /** For tests and the device driver: the topics subscribed to so far, in order. */
    public static Set<String> getSubscribedTopics() {
        synchronized (TOPICS) {
            return new LinkedHashSet<>(TOPICS);
        }
    }
}
