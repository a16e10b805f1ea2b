package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;

/**
 * The app's own key → bytes store for URLs under http://localstorage/, kept in the web cache
 * database. WebCache answers these URLs from here (200 with the bytes, or 404), never from the
 * network.
 */
public class Localstorage {

    public static final String PREFIX = "http://localstorage/";
    private static final WebCacheData store = new WebCacheData(WebCacheData.LOCALSTORAGE);

    public static void put(String url, byte[] data) {
        WebCacheSQLiteHelper.getInstance();
        DBThread.make(OperationType.PUT_DATA, new Object[] {store, url, data});
    }

    public static void remove(String url) {
        WebCacheSQLiteHelper.getInstance();
        DBThread.make(OperationType.DELETE_DATA, new Object[] {store, url});
    }

    public static CacheResponse get(String url) {
        WebCacheSQLiteHelper.getInstance();
        DBParamHolder holder = new DBParamHolder();
        holder.param = new Object[] {store, url};
        DBThread.make(OperationType.GET_DATA, holder);
        return holder.value == null ? CacheResponse.notFoundResponse(url)
                : new CacheResponse(url, (byte[]) holder.value, 200);
    }
}
