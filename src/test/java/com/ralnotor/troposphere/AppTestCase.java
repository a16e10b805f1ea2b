package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.device.StandInServer;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app as it joins itself: the stand-in server on a free port, the app's config pointed at
 * it (server_url), TroposphereActivity launched from its manifest. settle() plays the main looper
 * while background requests finish.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {
    protected static StandInServer server;
    protected static String serverUrl;

    protected ActivityController<TroposphereActivity> controller;
    protected TroposphereActivity activity;

    /**
     * Each test is a new start of the app: the app-wide singletons of the one process start anew
     * (the web cache's stored data stays, as it does on a device).
     */
    @Before
    public void startAnew() throws Exception {
        ((Map<?, ?>) field(NotificationCenter.class, "observers").get(null)).clear();
        field(Environment.class, "env").set(null, newInstance(Environment.class));
        field(DeviceDataManager.class, "instance").set(null, newInstance(DeviceDataManager.class));
        field(SearchManager.class, "instance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Before
    public void pointConfigAtServer() throws Exception {
        if (server == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            server = new StandInServer(port, new File("stubs/server/www"));
            server.start();
            serverUrl = "http://localhost:" + port + "/";
        }
        JSONObject config = Config.getAsMap();
        config.put("server_url", serverUrl);
        changeConfig(config);
        Config.load(config);
    }

    /**
     * Lets a test change the settings before the app reads them.
     */
    protected void changeConfig(JSONObject config) {
    }

    protected TroposphereActivity launch() {
        controller = Robolectric.buildActivity(TroposphereActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /**
     * Advances the main looper in 16 ms frames until it and the network have been quiet a while.
     */
    protected static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long lastWork = System.currentTimeMillis();
        long end = lastWork + 5000;
        while (System.currentTimeMillis() < end) {
            boolean work = !looper.isIdle();
            looper.idleFor(Duration.ofMillis(16));
            if (work) {
                lastWork = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastWork > 250) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void open(String url) {
        activity.getNavigationManager().handleUrl(url);
        settle();
    }

    /**
     * What the current page area shows: an HTML page's source, or an error's text.
     */
    protected String page() {
        ViewGroup page = activity.getNavigationManager().getLayoutManager().getPageLayout();
        View view = page.getChildAt(page.getChildCount() - 1);
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL();
        return data.baseUrl + "\n" + data.data;
    }

    protected String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Requests the URL through the WebCache as the app does and returns the answer.
     */
    protected static CacheResponse fetch(String url) {
        List<CacheResponse> answers = fetchAll(url);
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    /** Every answer that the request gets. */
    protected static List<CacheResponse> fetchAll(String url) {
        List<CacheResponse> answers = new ArrayList<>();
        WebCache.getInstance().get(new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                answers.add(response);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                answers.add(response);
            }
        }));
        settle();
        return answers;
    }
}
