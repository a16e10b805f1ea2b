package com.ralnotor.troposphere.cache;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;

/**
 * Answers URLs from, in order: Localstorage (http://localstorage/...), the "action:" protocol
 * handler, the metadata search URL, fresh stored copies, the bundled cache and the network.
 * Network answers are stored; when the network fails a stale stored copy is served.
 */
public class WebCache {

    private static final String TAG = "webcache";
    /**
     * Answers with the stored metadata (JSON array) of URLs containing the "url" parameter, at
     * most "limit" of them. DBThread.search reads the query that follows it.
     */
    public static final String SEARCH_URL = "http://localstorage/webcache/metadata.json";
    /** The status of a response when the network could not be reached and nothing was stored. */
    private static final int NETWORK_FAILED = 0;
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d{1,9})");

    private static WebCache instance;

    private final RequestQueue queue;
    private final WebCacheData bodies = new WebCacheData(WebCacheData.BODIES);
    private FastVector[] bundle;
    private boolean bundleUnreadable;

    /** Told of a request's outcome: processResponse on the worker, the others on the main thread. */
    public interface AsyncRequestListener {
        void requestFinished(CacheResponse response);

        void requestFailed(CacheResponse response);

        void processResponse(CacheResponse response);

        void onCancel();
    }

    /** An AsyncRequestListener doing nothing, to override what is needed. */
    public abstract static class AsyncRequestAdapter implements AsyncRequestListener {
        @Override
        public void requestFinished(CacheResponse response) {
        }

        @Override
        public void requestFailed(CacheResponse response) {
        }

        @Override
        public void processResponse(CacheResponse response) {
        }

        @Override
        public void onCancel() {
        }
    }

    public static synchronized WebCache getInstance() {
        if (instance == null) {
            instance = new WebCache();
        }
        return instance;
    }

    private WebCache() {
        WebCacheSQLiteHelper.getInstance();
        queue = new RequestQueue(new PersistentCookieStore(new File(BaseApp.getInstance().getFilesDir(), "cookies")));
    }

    /** Starts the request and returns it. */
    public CacheRequest get(CacheRequest request) {
        queue.add(request);
        return request;
    }

    public CacheRequest get(String url, AsyncRequestListener listener, Object tag) {
        CacheRequest request = new CacheRequest(url, listener);
        request.setTag(tag);
        return get(request);
    }

    /**
     * Answers on the calling thread. Localstorage URLs never reach the network; protocol handlers
     * ("action:") are not asked.
     */
    public CacheResponse get(String url) {
        return load(new CacheRequest(url, null));
    }

    public void cancelAll(Object tag) {
        queue.cancelAll(tag);
    }

    /** Finds the answer to a request (runs on a worker thread, or the caller's for get(url)). */
    CacheResponse load(CacheRequest request) {
        String url = request.getUrl();
        if (url.startsWith(SEARCH_URL)) {
            DBParamHolder holder = new DBParamHolder();
            holder.param = url;
            DBThread.make(OperationType.SEARCH, holder);
            return holder.value != null ? (CacheResponse) holder.value : new CacheResponse(url, new byte[0], 500);
        }
        if (url.startsWith(Localstorage.PREFIX)) {
            return Localstorage.get(url);
        }
        boolean isGet = request.getBody() == null;
        WebCacheMetadata stored = null;
        CacheResponse response = null;
        if (isGet) {
            DBParamHolder holder = new DBParamHolder();
            holder.param = url;
            DBThread.make(OperationType.GET, holder);
            stored = (WebCacheMetadata) holder.value;
            if (stored != null && stored.isFresh()) {
                response = fromStore(stored);
            }
            if (response == null) {
                response = fromBundle(url);
            }
            if (response != null) {
                return response;
            }
        }
        try {
            NetworkResponse answer = queue.performRequest(request);
            response = response(url, answer.statusCode, answer.headers, answer.data);
            response.setLocation(answer.url);
        } catch (IOException e) {
            TropoLogger.e(TAG, e, "Unable to load %s", url);
        }
        if (response != null && response.getStatusCode() < 500) {
            if (isGet && response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                store(response);
            }
            return response;
        }
        CacheResponse stale = stored != null ? fromStore(stored) : null;
        if (stale != null) {
            return stale;
        }
        return response != null ? response : new CacheResponse(url, new byte[0], NETWORK_FAILED);
    }

    private static CacheResponse response(String url, int status, Map<String, String> headers, byte[] data) {
        CacheResponse response = new CacheResponse(url, data, status);
        response.setHeaders(headers);
        return response;
    }

    private CacheResponse fromStore(WebCacheMetadata metadata) {
        DBParamHolder holder = new DBParamHolder();
        holder.param = new Object[] {bodies, metadata.url};
        DBThread.make(OperationType.GET_DATA, holder);
        return holder.value == null ? null
                : response(metadata.url, metadata.statusCode, metadata.getHeaders(), (byte[]) holder.value);
    }

    /** Keeps a network answer with its metadata unless its Cache-Control says no-store. */
    private void store(CacheResponse response) {
        Map<String, String> headers = response.getHeaders();
        String cacheControl = headers.containsKey("Cache-Control") ? headers.get("Cache-Control") : "";
        if (cacheControl.contains("no-store")) {
            return;
        }
        Matcher maxAge = MAX_AGE.matcher(cacheControl);
        long lifetime = maxAge.find() && !cacheControl.contains("no-cache") ? Long.parseLong(maxAge.group(1)) * 1000 : 0;
        String url = response.getURL();
        DBThread.make(OperationType.PUT_DATA, new Object[] {bodies, url, response.getData()});
        DBThread.make(OperationType.INSERT, new WebCacheMetadata(url, response.getStatusCode(),
                System.currentTimeMillis(), WebCacheMetadata.headersToJSON(headers).toString(), lifetime));
    }

    /**
     * Looks the URL up in the bundled cache: three FastVectors extracted by CacheIO, the sorted
     * URLs, their metadata JSON ({"status_code", "headers"}) and their bodies, at the same index.
     */
    private CacheResponse fromBundle(String url) {
        FastVector[] vectors = bundle();
        if (vectors == null) {
            return null;
        }
        int low = 0;
        int high = vectors[0].size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int order = vectors[0].getString(mid).compareTo(url);
            if (order < 0) {
                low = mid + 1;
            } else if (order > 0) {
                high = mid - 1;
            } else {
                JSONObject metadata = new JSONObject(vectors[1].getString(mid));
                int status = metadata.has("status_code") ? metadata.getInt("status_code") : 200;
                return response(url, status, WebCacheMetadata.toMap(metadata.optJSONObject("headers")),
                        vectors[2].getEntry(mid));
            }
        }
        return null;
    }

    /** Reads the bundled cache once its files are there (CacheIO extracts them at the first start). */
    private synchronized FastVector[] bundle() {
        List<String> names = CacheIOKt.getAssets();
        if (bundle == null && !bundleUnreadable && CacheIO.getCacheFile(names.get(0)).exists()) {
            try {
                FastVector[] vectors = new FastVector[names.size()];
                for (int i = 0; i < vectors.length; i++) {
                    vectors[i] = new FastVector(Files.readAllBytes(CacheIO.getCacheFile(names.get(i)).toPath()), 0);
                }
                bundle = vectors;
            } catch (Exception e) {
                bundleUnreadable = true;
                TropoLogger.e(TAG, e, "Unable to read the bundled cache.");
            }
        }
        return bundle;
    }

    /**
     * Cookies kept in memory and written to a file (through PersistentCookie) on every change,
     * so they survive a restart of the app.
     */
    private static class PersistentCookieStore implements CookieStore {
        private final CookieStore store = new CookieManager().getCookieStore();
        /** Each cookie with the URI it came from, by name, domain and path. */
        private final Map<String, Object[]> entries = new LinkedHashMap<>();
        private final File file;

        @SuppressWarnings("unchecked")
        PersistentCookieStore(File file) {
            this.file = file;
            if (!file.exists()) {
                return;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                for (Object[] entry : (List<Object[]>) in.readObject()) {
                    HttpCookie cookie = ((PersistentCookie) entry[1]).getCookie();
                    store.add(entry[0] == null ? null : URI.create((String) entry[0]), cookie);
                    entries.put(key(cookie), entry);
                }
            } catch (Exception e) {
                TropoLogger.e(TAG, e, "Unable to read the cookies.");
            }
        }

        private static String key(HttpCookie cookie) {
            return cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath();
        }

        @Override
        public synchronized void add(URI uri, HttpCookie cookie) {
            store.add(uri, cookie);
            if (cookie.getMaxAge() == 0) {
                entries.remove(key(cookie));
            } else {
                entries.put(key(cookie), new Object[] {uri == null ? null : uri.toString(), new PersistentCookie(cookie)});
            }
            save();
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            return store.get(uri);
        }

        @Override
        public List<HttpCookie> getCookies() {
            return store.getCookies();
        }

        @Override
        public List<URI> getURIs() {
            return store.getURIs();
        }

        @Override
        public synchronized boolean remove(URI uri, HttpCookie cookie) {
            entries.remove(key(cookie));
            save();
            return store.remove(uri, cookie);
        }

        @Override
        public synchronized boolean removeAll() {
            entries.clear();
            save();
            return store.removeAll();
        }

        private void save() {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(new ArrayList<>(entries.values()));
            } catch (IOException e) {
                TropoLogger.e(TAG, e, "Unable to save the cookies.");
            }
        }
    }
}
