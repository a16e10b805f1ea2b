/*
 * Stand-in for Google Play services' Tasks API: Play services is not served to this build.
 */
package com.google.android.gms.tasks;

/** Called on the main thread when a task has finished, successfully or not. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
