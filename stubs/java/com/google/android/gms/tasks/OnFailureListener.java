/*
 * Stand-in for Google Play services' Tasks API: Play services is not served to this build.
 */
package com.google.android.gms.tasks;

/** Called on the main thread with the failure of a task. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
