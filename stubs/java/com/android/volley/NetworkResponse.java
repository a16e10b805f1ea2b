/*
 * Stand-in for Volley's NetworkResponse (the app uses a Volley with protocol handlers, which no
 * package registry serves): one HTTP answer as RequestQueue.performRequest reads it.
 */
package com.android.volley;

import java.util.Map;

public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;
    /** Response headers; names are case-insensitive. */
    public final Map<String, String> headers;
    /** The URL that answered, after redirects. */
    public final String url;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, String url) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.url = url;
    }
}
