package com.ralnotor.troposphere.interfaces;

/**
 * Displays errors to the user; set on and got from NavigationManager.
 */
public interface ErrorHandler {
}
