/*
 * Stand-in for Google Play services' Tasks API: Play services is not served to this build.
 */
package com.google.android.gms.tasks;

/** Called on the main thread with the result of a task that succeeded. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
