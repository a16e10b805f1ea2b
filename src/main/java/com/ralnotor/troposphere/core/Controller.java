package com.ralnotor.troposphere.core;

import android.view.View;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.interfaces.ActionHandler;

import org.jsonmap.JSONObject;

/**
 * A part of the app set up from its entry in the config's "controllers" array. Every jump and
 * every page's metadata reaches each controller, and the controller is the action host of its
 * lowercased class name.
 */
public interface Controller<T extends View> extends ActionHandler {

    /**
     * Reads the config entry at controllers[index] and sets the controller up.
     */
    void init(int index) throws Exception;

    /**
     * Returns true when this controller showed the response.
     */
    boolean handleJump(CacheResponse response);

    void handleMetadata(JSONObject metadata, String baseUrl);

    void cancelDownloadingResources();

    void invalidateViewCaches();

    /**
     * Returns the config path of the given path inside this controller's entry.
     */
    String getAddress(String path);

    /**
     * The title shown to a person for a failed request's status.
     */
    static String getErrorTitle(int status) {
        if (status == 0) {
            return "No connection";
        } else if (status == 401 || status == 403) {
            return "Access denied";
        } else if (status == 404) {
            return "Page not found";
        } else if (status >= 500) {
            return "Server error";
        }
        return "Request failed";
    }
}
