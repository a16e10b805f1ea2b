package com.ralnotor.troposphere.ads;

/**
 * Displays ads; set on and got from NavigationManager.
 */
public interface AdHandler {
}
