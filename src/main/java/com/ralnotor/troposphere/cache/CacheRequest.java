package com.ralnotor.troposphere.cache;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

/**
 * A request to the WebCache: a GET, or a POST when it has a body. The listener's processResponse
 * runs on the worker thread, then requestFinished (status below 400) or requestFailed on the main
 * thread.
 */
public class CacheRequest extends Request<CacheResponse> {

    private final WebCache.AsyncRequestListener listener;
    private final byte[] body;
    /** The response processResponse has already seen on the worker. */
    private volatile CacheResponse processed;

    public CacheRequest(String url, WebCache.AsyncRequestListener listener) {
        this(url, listener, null);
    }

    /** A relative url is resolved against the server (Utils.realUrl). */
    public CacheRequest(String url, WebCache.AsyncRequestListener listener, byte[] body) {
        super(Utils.realUrl(url));
        this.listener = listener;
        this.body = body;
    }

    /** Starts the request (WebCache.get). */
    public CacheRequest execute() {
        return WebCache.getInstance().get(this);
    }

    public WebCache.AsyncRequestListener getListener() {
        return listener;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    /** Stops delivery and tells the listener (onCancel). */
    @Override
    public void cancel() {
        if (!isCanceled()) {
            super.cancel();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override
    protected CacheResponse perform(RequestQueue queue) {
        CacheResponse response = WebCache.getInstance().load(this);
        process(response);
        processed = response;
        return response;
    }

    /**
     * Hands the response to the listener on the main thread (posting there from other threads):
     * processResponse first unless the worker ran it, then requestFinished or requestFailed.
     */
    @Override
    public void deliverResponse(final CacheResponse response) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> deliverResponse(response));
            return;
        }
        if (isCanceled()) {
            return;
        }
        if (response != processed) {
            process(response);
        }
        Utils.notifyAsyncListener(listener, response);
    }

    private void process(CacheResponse response) {
        if (listener == null || isCanceled()) {
            return;
        }
        try {
            // One listener may serve several requests at once: its processing is not run in parallel.
            synchronized (listener) {
                listener.processResponse(response);
            }
        } catch (RuntimeException e) {
            TropoLogger.e("webcache", e, "processResponse failed for %s", getUrl());
        }
    }
}
