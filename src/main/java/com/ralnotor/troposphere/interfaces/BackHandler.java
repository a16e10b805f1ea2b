package com.ralnotor.troposphere.interfaces;

/**
 * Receives the back button presses of the activity.
 */
public interface BackHandler {
    void backPressed();
}
