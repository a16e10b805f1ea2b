/*
 * Stand-in for Google's Firebase Crashlytics: Google's servers cannot be reached here, so the log lines are
 * kept in memory for the life of the process.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

/** The log sent along with crash reports. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final List<String> mLines = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Safe from any thread (the log appender calls it from every thread that logs). */
    public void log(String message) {
        synchronized (mLines) {
            mLines.add(message);
        }
    }

    /** For tests and the device driver: every line logged so far, oldest first. */
    public List<String> getLoggedLines() {
        synchronized (mLines) {
            return new ArrayList<>(mLines);
        }
    }
}
