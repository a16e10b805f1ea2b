package com.ralnotor.troposphere.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;

/**
 * Decides which URLs leave the app for the system's browser, and hands them over.
 */
public class UrlFilter {
    private static final String TAG = "url_filter";
    public static final String OS_BROWSER = "os_browser";
    public static final String INTERNAL = "internal";

    private final TroposphereActivity activity;
    private final ArrayList<Pattern> osBrowserPatterns = new ArrayList<>();

    public UrlFilter(TroposphereActivity activity) {
        this.activity = activity;
        JSONArray regexes = Config.getArray("url_filter.os_browser");
        if (regexes != null) {
            for (int i = 0; i < regexes.length(); i++) {
                osBrowserPatterns.add(Pattern.compile(regexes.getString(i)));
            }
        }
    }

    /**
     * "os_browser" for URLs that are not http(s) or that match a regex of the config's
     * "url_filter.os_browser", else "internal".
     */
    public String filterUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return OS_BROWSER;
        }
        for (Pattern pattern : osBrowserPatterns) {
            if (pattern.matcher(url).find()) {
                return OS_BROWSER;
            }
        }
        return INTERNAL;
    }

    /**
     * Opens the URL in another app and posts "navigation.external_jump".
     */
    public void handleExternalUrl(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            TropoLogger.e(TAG, e, "No app opens %s", url);
        }
        NotificationCenter.postNotification("navigation.external_jump", "url", url);
    }
}
