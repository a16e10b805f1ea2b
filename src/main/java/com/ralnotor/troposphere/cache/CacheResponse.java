package com.ralnotor.troposphere.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.Utils;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.jsonmap.JSONObject;

/**
 * The answer to a request: status, body, content type and headers, whatever source gave it.
 */
public class CacheResponse {

    public static final CacheResponse OK = new CacheResponse("", new byte[0], 200);
    public static final CacheResponse BAD_REQUEST = new CacheResponse("", new byte[0], 400);
    public static final CacheResponse UNAUTHORIZED = new CacheResponse("", new byte[0], 401);
    public static final CacheResponse FORBIDDEN = new CacheResponse("", new byte[0], 403);
    public static final CacheResponse NOT_FOUND = new CacheResponse("", new byte[0], 404);

    /** The navigation state of the jump this response answers (set by NavigationManager). */
    public JSONObject state;

    private String url;
    private String location;
    private final byte[] data;
    private int statusCode;
    private String contentType;
    private Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private JSONObject metadata;
    private JSONObject jsonResources;
    private Object value;

    public CacheResponse(String url, byte[] data, int status) {
        this(url, data, status, null);
    }

    /**
     * @param contentType the body's type; when null, the Content-Type header or else a guess from
     *                    the URL's file name
     */
    public CacheResponse(String url, byte[] data, int status, String contentType) {
        this.url = url;
        this.data = data;
        this.statusCode = status;
        this.contentType = contentType;
    }

    public static CacheResponse badRequestResponse() {
        return new CacheResponse("", new byte[0], 400);
    }

    public static CacheResponse notFoundResponse(String url) {
        return new CacheResponse(url, new byte[0], 404);
    }

    public static CacheResponse jsonResponse(JSONObject json) {
        return new CacheResponse("", json.getBytes(), 200, "application/json");
    }

    /** The URL that was asked for. */
    public String getURL() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The URL that answered, after redirects; the requested URL when there were none. */
    public String getLocation() {
        return location != null ? location : url;
    }

    void setLocation(String location) {
        this.location = location;
    }

    public byte[] getData() {
        return data;
    }

    /** The body as UTF-8 text ("" when there is none). */
    public String getStringValue() {
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    /** A BitmapDrawable for image content (null when it does not decode), else the text. */
    public Object getValue() {
        if (value == null) {
            if (getContentType().startsWith("image/") && data != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                value = bitmap == null ? null : new BitmapDrawable(BaseApp.getInstance().getResources(), bitmap);
            } else {
                value = getStringValue();
            }
        }
        return value;
    }

    /** The body parsed as a JSON object; an empty object when it is not one. */
    public JSONObject getJSONResources() {
        if (jsonResources == null) {
            jsonResources = parse(data);
        }
        return jsonResources;
    }

    /** The page metadata sent in the X-Metadata header; an empty object when none came. */
    public JSONObject getMetadata() {
        if (metadata == null) {
            String header = headers.get("X-Metadata");
            metadata = header == null ? new JSONObject() : parse(header.getBytes(StandardCharsets.UTF_8));
        }
        return metadata;
    }

    public String getContentType() {
        if (contentType == null) {
            String name = url == null ? "" : url.replaceFirst("[?#].*", "");
            String guess = URLConnection.guessContentTypeFromName(name);
            contentType = guess != null ? guess
                    : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        }
        return contentType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** Sets the response headers; a missing content type is taken from Content-Type. */
    public void setHeaders(Map<String, String> headers) {
        this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.headers.putAll(headers);
        metadata = null;
        if (contentType == null) {
            contentType = this.headers.get("Content-Type");
        }
    }

    /** Tells the listener (if any): requestFinished from 1 to 399, else requestFailed (0: no connection). */
    public void notifyListener(WebCache.AsyncRequestListener listener) {
        Utils.notifyAsyncListener(listener, this);
    }

    private static JSONObject parse(byte[] json) {
        try {
            return json == null || json.length == 0 ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
