package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Static helpers: URLs, colours, sizes, JSON and facts about the device and the app.
 */
public final class Utils {
    private static final String DEVICE_PREFS = "device";
    private static final String VENDOR_ID = "vendor_id";

    private Utils() {
    }

    public static int dp2px(int dp) {
        return dp2px((float) dp);
    }

    public static int dp2px(float dp) {
        return Math.round(dp * BaseApp.getInstance().getResources().getDisplayMetrics().density);
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a colour name.
     */
    public static int string2color(String color) {
        return Color.parseColor(color.trim());
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static String getAlternativeResourceUrl(Object value) {
        return getAlternativeResourceUrl(value, null);
    }

    /**
     * A resource is given as a URL or as a list of alternative URLs, of which the first is taken.
     * Returns it resolved against base (the server URL when null), or null when there is none.
     */
    public static String getAlternativeResourceUrl(Object value, String base) {
        if (value instanceof List) {
            List<?> alternatives = (List<?>) value;
            value = alternatives.isEmpty() ? null : alternatives.get(0);
        }
        if (!(value instanceof String)) {
            return null;
        }
        return realUrl((String) value, base);
    }

    /**
     * The response's value when it is a drawable (an image response), else null.
     */
    public static Drawable getDrawable(CacheResponse response) {
        Object value = response == null ? null : response.getValue();
        return value instanceof Drawable ? (Drawable) value : null;
    }

    public static String realUrl(String url) {
        return realUrl(url, null);
    }

    /**
     * Absolute URLs are returned as they are; relative ones are resolved against base, or
     * against the config's server_url when base is null.
     */
    public static String realUrl(String url, String base) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(url);
            if (uri.isAbsolute()) {
                return url;
            }
            if (base == null) {
                base = Config.getString("server_url");
            }
            return new URI(base).resolve(uri).toString();
        } catch (URISyntaxException e) {
            return url;
        }
    }

    public static String removeParams(String url) {
        int index = url == null ? -1 : url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    public static String removeFragment(String url) {
        int index = url == null ? -1 : url.indexOf('#');
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * "action://host/action?params=" followed by the URL-encoded JSON of params.
     */
    public static String createActionUrl(String host, String action, JSONObject params) {
        return "action://" + host + "/" + action + "?params=" + encode(params.toString());
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * URL-decodes the text (UTF-8); null gives null.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The query parameters of the URL by name, their values left URL-encoded ("" for a name
     * without a value).
     */
    public static HashMap<String, Object> parseParameters(String url) {
        HashMap<String, Object> parameters = new HashMap<>();
        String withoutFragment = removeFragment(url);
        int start = withoutFragment.indexOf('?');
        if (start < 0) {
            return parameters;
        }
        for (String pair : withoutFragment.substring(start + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                parameters.put(pair, "");
            } else {
                parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return parameters;
    }

    /**
     * Tells the listener (if any): requestFinished for a status from 1 to 399, else requestFailed
     * (0 is a failed connection).
     */
    public static void notifyAsyncListener(WebCache.AsyncRequestListener listener, CacheResponse response) {
        if (listener == null) {
            return;
        }
        if (response.getStatusCode() > 0 && response.getStatusCode() < 400) {
            listener.requestFinished(response);
        } else {
            listener.requestFailed(response);
        }
    }

    public static boolean isDebugEnabled() {
        return (BaseApp.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isLoggingEnabled() {
        return isDebugEnabled();
    }

    /**
     * An object from alternating keys and values.
     */
    public static JSONObject json(Object... keyValuePairs) {
        return new JSONObject(keyValuePairs);
    }

    public static JSONArray json2list(String json) {
        return new JSONArray(json);
    }

    /**
     * Copies JSON objects and arrays all the way down; any other value (e.g. a Pattern) is kept
     * as it is.
     */
    public static Object deepCopy(Object value) {
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                copy.put(entry.getKey(), deepCopy(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object item : (JSONArray) value) {
                copy.add(deepCopy(item));
            }
            return copy;
        }
        return value;
    }

    /**
     * The path and query of the URL relative to the server URL, with a leading "/", e.g.
     * "http://localhost:8765/a/b.html?x" gives "/a/b.html?x". Transition regexes match this.
     */
    public static String unifyPath(String url) {
        try {
            URI uri = new URI(url);
            URI relative = new URI(Config.getString("server_url")).relativize(uri);
            String path;
            String query;
            if (relative.isAbsolute()) {
                path = uri.getRawPath();
                query = uri.getRawQuery();
            } else {
                path = relative.getRawPath();
                query = relative.getRawQuery();
            }
            if (path == null) {
                path = "";
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return query == null ? path : path + "?" + query;
        } catch (URISyntaxException e) {
            return url;
        }
    }

    public static boolean isTablet() {
        return BaseApp.getInstance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Takes the view out of its parent and releases it: WebViews are destroyed, the children of
     * other view groups are released in turn.
     */
    public static void destroyView(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        if (view instanceof WebView) {
            ((WebView) view).destroy();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            while (group.getChildCount() > 0) {
                destroyView(group.getChildAt(0));
            }
        }
    }

    /**
     * The value at a path in json (see JSONObject.search), or null.
     */
    public static Object getFromMap(String path, JSONObject json) {
        return json.search(path);
    }

    public static String getProjectVersion() {
        BaseApp app = BaseApp.getInstance();
        try {
            String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A random id made once per install and kept in the "device" preferences.
     */
    public static synchronized String getVendorId() {
        SharedPreferences prefs = BaseApp.getInstance().getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String vendorId = prefs.getString(VENDOR_ID, null);
        if (vendorId == null) {
            vendorId = UUID.randomUUID().toString();
            prefs.edit().putString(VENDOR_ID, vendorId).apply();
        }
        return vendorId;
    }

    /**
     * Reads the stream to its end and closes it; a null stream gives null.
     */
    public static byte[] readDataFromStream(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            stream.close();
        }
    }

    /**
     * Whether the app runs on an emulator or under Robolectric rather than on a device.
     */
    public static boolean isRunningOnEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.equals("robolectric")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }

    /**
     * The class of the app's launcher activity, or null when it has none.
     */
    public static Class<?> getMainActivityClass(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 text.
     */
    public static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
