/*
 * Stand-in for the protocol-handler hook of the Volley the app uses (no package registry serves
 * that Volley): answers requests of a URL scheme that is not HTTP.
 */
package com.android.volley.toolbox;

import com.android.volley.Request;

public interface ProtocolHandler {
    /** Called on the main thread; the answer goes back through the request. */
    void handleProtocolUrl(Request request);
}
