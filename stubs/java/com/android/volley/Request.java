/*
 * Stand-in for Volley's Request (the app uses a Volley with protocol handlers, which no package
 * registry serves): written from the app's callers; runs on this stand-in's RequestQueue.
 */
package com.android.volley;

/**
 * A request for one URL. The queue runs {@link #perform(RequestQueue)} on a worker thread and
 * hands its result to {@link #deliverResponse(Object)} on the main thread.
 */
public abstract class Request<T> {

    private final String url;
    private Object tag;
    private volatile boolean canceled;

    protected Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** Marks the request cancelled: the queue no longer runs or delivers it. */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** The body to POST, or null for a GET. */
    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }

    /** Runs on a worker thread of the queue; the network is reached through queue.performRequest. */
    protected abstract T perform(RequestQueue queue);

    /** Runs on the main thread with the result of perform, unless the request was cancelled. */
    protected abstract void deliverResponse(T response);
}
