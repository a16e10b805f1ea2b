/*
 * Stand-in for Google Play services' Tasks API: Play services is not served to this build. The other
 * stand-ins finish their work locally before they hand out a Task; listeners still run later, on the main
 * looper, as with the real library.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of an operation: a result or an exception. Every listener added is called once, in a later
 * turn of the main looper, never inside the add call.
 */
public final class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    /** The failure, or null when the task succeeded. */
    public Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return post(null, () -> listener.onComplete(this));
    }

    /** As {@link #addOnCompleteListener(OnCompleteListener)}, but dropped once the activity is destroyed. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return post(activity, () -> listener.onComplete(this));
    }

    /** Called only when the task succeeded. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return isSuccessful() ? post(null, () -> listener.onSuccess(mResult)) : this;
    }

    /** Called only when the task failed; dropped once the activity is destroyed. */
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return isSuccessful() ? this : post(activity, () -> listener.onFailure(mException));
    }

    private Task<TResult> post(Activity activity, Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity == null || !activity.isDestroyed()) {
                call.run();
            }
        });
        return this;
    }
}
