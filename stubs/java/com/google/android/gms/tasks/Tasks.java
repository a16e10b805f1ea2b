/*
 * Stand-in for Google Play services' Tasks API: Play services is not served to this build. The Firebase
 * stand-ins do their work at once and hand out finished tasks made here.
 */
package com.google.android.gms.tasks;

/** Makes finished tasks. */
public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}
