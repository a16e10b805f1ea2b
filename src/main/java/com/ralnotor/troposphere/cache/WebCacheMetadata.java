package com.ralnotor.troposphere.cache;

import android.database.Cursor;

import java.util.Map;
import java.util.TreeMap;

import org.jsonmap.JSONObject;

/**
 * One row of the metadata table: what the cache knows of a stored response.
 */
public class WebCacheMetadata {

    public String url;
    public int statusCode;
    /** When the response was stored (ms since the epoch). */
    public long date;
    public int flags;
    /** The response headers as a JSON object text. */
    public String headers;
    /** How long after date the stored copy is fresh (ms). */
    public long freshnessLifetime;

    public WebCacheMetadata(String url, int statusCode, long date, String headers, long freshnessLifetime) {
        this.url = url;
        this.statusCode = statusCode;
        this.date = date;
        this.headers = headers;
        this.freshnessLifetime = freshnessLifetime;
    }

    /** Reads the row in the table's column order: url, status_code, date, flags, headers, freshness_lifetime. */
    public WebCacheMetadata(Cursor c) {
        url = c.getString(0);
        statusCode = c.getInt(1);
        date = c.getLong(2);
        flags = c.getInt(3);
        headers = c.getString(4);
        freshnessLifetime = c.getLong(5);
    }

    public boolean isFresh() {
        return date + freshnessLifetime > System.currentTimeMillis();
    }

    public Map<String, String> getHeaders() {
        return toMap(headers == null ? new JSONObject() : new JSONObject(headers));
    }

    public JSONObject toJSON() {
        return new JSONObject("url", url, "status_code", statusCode, "date", date, "flags", flags,
                "headers", headers == null ? new JSONObject() : new JSONObject(headers),
                "freshness_lifetime", freshnessLifetime);
    }

    /** Header names and values of a JSON object (case-insensitive names). */
    static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (json != null) {
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                map.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return map;
    }

    static JSONObject headersToJSON(Map<String, String> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}
