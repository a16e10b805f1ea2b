package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONObject;

/**
 * Handles "action://category/action" URLs of one category (registered with
 * NavigationManager.addActionHandler). The answer goes to the listener.
 */
public interface ActionHandler {
    void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener);
}
