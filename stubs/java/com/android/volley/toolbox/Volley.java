/*
 * Stand-in for the Volley entry class of the Volley the app uses (no package registry serves a
 * Volley with protocol handlers): keeps the handler registered for each URL scheme.
 */
package com.android.volley.toolbox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Volley {
    private static final Map<String, ProtocolHandler> protocolHandlers = new ConcurrentHashMap<>();

    /** Requests whose URL has this scheme go to the handler instead of the network. */
    public static void addProtocolHandler(String scheme, ProtocolHandler handler) {
        protocolHandlers.put(scheme, handler);
    }

    public static ProtocolHandler getProtocolHandler(String scheme) {
        return scheme == null ? null : protocolHandlers.get(scheme);
    }
}
