package com.ralnotor.troposphere.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.ConfigUtils;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;

/**
 * Base of the controllers. It is a Context (the activity's), fills its annotated fields from its
 * config entry, binds its notification methods and downloads the resources it names.
 */
public class BaseController<T extends View> extends ContextWrapper implements Controller<T>, WebCache.AsyncRequestListener {
    private static final Pattern TEMPLATE_KEY = Pattern.compile("\\{\\{\\s*([\\w.\\[\\]]+)\\s*\\}\\}");

    protected final String TAG = getClass().getSimpleName();

    public NavigationManager manager;
    protected T view;
    protected JSONObject metadata;
    protected String baseUrl;

    /**
     * Resources named by addAsynchronousRequest, by name.
     */
    protected HashMap<String, AsyncState> asyncStates;
    protected int finishedTasksCount;
    protected int totalTasksCount;

    private String address;

    public BaseController(NavigationManager manager) {
        super(manager.getContext());
        this.manager = manager;
    }

    @Override
    public void init(int index) throws Exception {
        address = "controllers[" + index + "]";
        ConfigUtils.initConfigValues(this, this, getConfigFields());
        NotificationCenter.bind(this);
        init();
    }

    protected void init() throws Exception {
    }

    /**
     * The fields that carry config annotations.
     */
    protected Field[] getConfigFields() {
        return getClass().getDeclaredFields();
    }

    @Override
    public String getAddress(String path) {
        return address + "." + path;
    }

    /**
     * Keeps the page's metadata and URL, then calls onNewJump. The base controller shows nothing.
     */
    @Override
    public boolean handleJump(CacheResponse response) {
        metadata = response.getMetadata();
        baseUrl = response.getURL();
        onNewJump(response);
        return false;
    }

    protected void onNewJump(CacheResponse response) {
    }

    @Override
    public void handleMetadata(JSONObject metadata, String baseUrl) {
    }

    protected void createView() {
    }

    public T getView() {
        return view;
    }

    @Override
    public void invalidateViewCaches() {
    }

    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener) {
        Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(action));
    }

    /**
     * Names a resource to fetch with the next downloadAdditionalResources call.
     */
    protected void addAsynchronousRequest(String url, String name) {
        if (asyncStates == null) {
            asyncStates = new HashMap<>();
        }
        asyncStates.put(name, new AsyncState(name, url));
    }

    /**
     * Names the image found at key inside the config object at address (relative to this
     * controller), if there is one.
     */
    protected void createDrawableRequest(String address, String name, String key) {
        String url = Utils.getAlternativeResourceUrl(Config.opt(getAddress(address + "." + key)));
        if (url != null) {
            addAsynchronousRequest(url, name);
        }
    }

    /**
     * Fetches every named resource; resourceDownloaded runs for each, resourcesDownloaded once all
     * have arrived.
     */
    protected void downloadAdditionalResources() {
        if (asyncStates == null) {
            return;
        }
        finishedTasksCount = 0;
        totalTasksCount = asyncStates.size();
        for (AsyncState state : new ArrayList<>(asyncStates.values())) {
            state.request = new CacheRequest(state.url, this);
            WebCache.getInstance().get(state.request);
        }
    }

    /**
     * Names and fetches the resources the controller needs; the base controller needs none.
     */
    public void handleResources() {
    }

    public AsyncState getAsyncState(String name) {
        return asyncStates == null ? null : asyncStates.get(name);
    }

    /**
     * The named resource as a Drawable, or null when it is missing or not an image.
     */
    public Drawable getDrawable(String name) {
        AsyncState state = getAsyncState(name);
        return (state != null && state.value instanceof Drawable) ? (Drawable) state.value : null;
    }

    /**
     * Stores the response's value under every name that asked for its URL.
     */
    protected void resourceDownloaded(CacheResponse response) {
        if (asyncStates == null) {
            return;
        }
        for (AsyncState state : asyncStates.values()) {
            if (state.url.equals(response.getURL())) {
                state.value = response.getValue();
            }
        }
    }

    protected void resourcesDownloaded() {
    }

    /**
     * Cancels the downloads still running and forgets the named resources.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        if (asyncStates != null) {
            for (AsyncState state : asyncStates.values()) {
                if (state.request != null) {
                    state.request.cancel();
                }
            }
            asyncStates = null;
        }
        finishedTasksCount = 0;
        totalTasksCount = 0;
    }

    @Override
    public void requestFinished(CacheResponse response) {
        resourceDownloaded(response);
        finishedTasksCount++;
        if (finishedTasksCount == totalTasksCount) {
            resourcesDownloaded();
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        logf("resource failed: %s (%d)", response.getURL(), response.getStatusCode());
    }

    @Override
    public void processResponse(CacheResponse response) {
    }

    @Override
    public void onCancel() {
    }

    /**
     * Replaces each {{key}} (a path into values) with its value; a missing key gives "".
     */
    protected String renderTemplate(String template, JSONObject values) {
        Matcher matcher = TEMPLATE_KEY.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            Object value = values.containsKey(key) ? values.get(key) : values.search(key);
            String text = (value == null && !values.containsKey(key)) ? "" : String.valueOf(value);
            matcher.appendReplacement(result, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Opens the URL as a link would.
     */
    protected void processUrl(String url) {
        manager.handleUrl(url);
    }

    public TroposphereActivity getActivity() {
        return (TroposphereActivity) manager.getContext();
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getActivity());
    }

    public View inflate(int layoutId, ViewGroup parent, boolean attachToParent) {
        return getLayoutInflater().inflate(layoutId, parent, attachToParent);
    }

    public void post(Runnable runnable) {
        TroposphereActivity.handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        TroposphereActivity.handler.postDelayed(runnable, delayMillis);
    }

    protected void logf(String format, Object... args) {
        TropoLogger.d(TAG, format, args);
    }

    /**
     * The preferences named by the class's @TroposphereController(preferences), else by its name.
     */
    protected SharedPreferences prefs() {
        TroposphereController annotation = getClass().getAnnotation(TroposphereController.class);
        String name = (annotation != null && !annotation.preferences().isEmpty())
                ? annotation.preferences() : getClass().getName();
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * One named resource: its URL, the request fetching it and, once arrived, its value.
     */
    public static class AsyncState {
        public final String name;
        public final String url;
        public Object value;
        CacheRequest request;

        AsyncState(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }
}
