package com.ralnotor.troposphere.interfaces;

/**
 * Something that can refresh its data in the background when the user asks for it
 * (the drawer's BackgroundUpdateView runs every handler of NavigationManager.getBackgroundUpdateHandlers()).
 */
public interface BackgroundUpdateHandler {
    void updateInBackground();
}
