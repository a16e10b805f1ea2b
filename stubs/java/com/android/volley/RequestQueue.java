/*
 * Stand-in for Volley's RequestQueue (the app uses a Volley with protocol handlers, which no
 * package registry serves): requests whose scheme has a protocol handler go to that handler on the
 * main thread; the others run on a small pool of background threads over HttpURLConnection, with a
 * CookieManager installed as the default CookieHandler, and are delivered on the main Looper.
 */
package com.android.volley;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.ProtocolHandler;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private static final int TIMEOUT_MS = 15000;

    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "volley-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> requests = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * @param cookieStore where the cookies of every HttpURLConnection are kept
     */
    public RequestQueue(CookieStore cookieStore) {
        CookieHandler.setDefault(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
    }

    public <T> Request<T> add(final Request<T> request) {
        final ProtocolHandler handler = Volley.getProtocolHandler(Uri.parse(request.getUrl()).getScheme());
        if (handler != null) {
            // The handler answers through the request itself (deliverResponse), on its own time.
            mainHandler.post(() -> {
                if (!request.isCanceled()) {
                    handler.handleProtocolUrl(request);
                }
            });
            return request;
        }
        requests.add(request);
        pool.execute(() -> {
            if (request.isCanceled()) {
                requests.remove(request);
                return;
            }
            final T result = request.perform(this);
            mainHandler.post(() -> {
                requests.remove(request);
                if (!request.isCanceled()) {
                    request.deliverResponse(result);
                }
            });
        });
        return request;
    }

    /** Cancels every queued or running request whose tag equals the given one. */
    public void cancelAll(Object tag) {
        for (Request<?> request : requests) {
            if (tag != null && tag.equals(request.getTag())) {
                request.cancel();
            }
        }
    }

    /**
     * Fetches the request's URL on the calling thread (POST when it has a body), following
     * redirects. Error statuses are answers too; only a failed connection throws.
     */
    public NetworkResponse performRequest(Request<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            byte[] body = request.getBody();
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = new byte[0];
            if (in != null) {
                try (InputStream input = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[16384];
                    for (int n; (n = input.read(chunk)) >= 0; ) {
                        buffer.write(chunk, 0, n);
                    }
                    data = buffer.toByteArray();
                }
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(header.getValue().size() - 1));
                }
            }
            return new NetworkResponse(status, data, headers, connection.getURL().toString());
        } finally {
            connection.disconnect();
        }
    }
}
