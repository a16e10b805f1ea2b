package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.jsonmap.JSONObject;

/**
 * App-wide values that pages (through the "env" actions) and controllers read and write. Values
 * under "persist" are saved and come back at the next start.
 */
public class Environment extends JSONObject implements ActionHandler {
    private static final String PREFS = "environment";
    private static final String PERSIST = "persist";

    public static Environment env = new Environment();

    private Environment() {
        SharedPreferences prefs = prefs();
        String saved = prefs == null ? null : prefs.getString(PERSIST, null);
        if (saved != null) {
            put(PERSIST, new JSONObject(saved));
        }
    }

    /**
     * The app's "environment" preferences, or null when there is no app (plain tests).
     */
    private static SharedPreferences prefs() {
        BaseApp app = BaseApp.getInstance();
        return app == null ? null : app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Merges the members of the JSON object into "persist" and saves "persist".
     */
    public synchronized void persist(String json) {
        JSONObject persisted = optJSONObject(PERSIST);
        if (persisted == null) {
            persisted = new JSONObject();
            put(PERSIST, persisted);
        }
        persisted.putAll(new JSONObject(json));
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(PERSIST, persisted.toString()).apply();
        }
    }

    /**
     * Whether every path of criteria has an equal value here (numbers compared by value).
     */
    public boolean criteriaMet(JSONObject criteria) {
        for (Map.Entry<String, Object> criterion : criteria.entrySet()) {
            Object value = search(criterion.getKey());
            Object expected = criterion.getValue();
            if (value instanceof Number && expected instanceof Number) {
                if (((Number) value).doubleValue() != ((Number) expected).doubleValue()) {
                    return false;
                }
            } else if (!Objects.equals(value, expected)) {
                return false;
            }
        }
        return true;
    }

    /**
     * "get" answers the JSON of the value at params' "path" (404 when there is none); "set" puts
     * params' "value" at "path", making the objects on the way.
     */
    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener) {
        switch (action) {
            case "get": {
                Object value = search(params.getString("path"));
                if (value == null) {
                    Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
                } else {
                    byte[] json = toJson(value).getBytes(StandardCharsets.UTF_8);
                    Utils.notifyAsyncListener(listener, new CacheResponse("get", json, 200, "application/json"));
                }
                break;
            }
            case "set": {
                String path = params.getString("path");
                int dot = path.lastIndexOf('.');
                JSONObject parent = dot < 0 ? this : ExtensionsKt.getOrCreate(this, path.substring(0, dot));
                parent.put(path.substring(dot + 1), params.opt("value"));
                Utils.notifyAsyncListener(listener, CacheResponse.OK);
                break;
            }
            default:
                Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
        }
    }

    private static String toJson(Object value) {
        if (value instanceof String) {
            return "\"" + JSONObject.escape((String) value) + "\"";
        }
        return String.valueOf(value);
    }
}
