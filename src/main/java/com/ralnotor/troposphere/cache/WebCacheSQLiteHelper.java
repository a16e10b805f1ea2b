package com.ralnotor.troposphere.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.troposphere.BaseApp;

/**
 * Opens the web cache database. The metadata and db_versions tables are made by DBThread
 * (OperationType.INIT); the key → bytes tables of WebCacheData are made here.
 */
public class WebCacheSQLiteHelper extends SQLiteOpenHelper {

    private static final String NAME = "webcache.db";
    private static WebCacheSQLiteHelper instance;

    /** What DBThread can do. */
    public enum OperationType {
        BEGIN_TRANSACTION, DELETE, FINISH_TRANSACTION, INIT, INSERT, UPDATE_VERSION, GET, GET_VERSION,
        SEARCH, GET_DB_NAMES, SET_PRAGMA, PUT_DATA, GET_DATA, DELETE_DATA, DB_ACTION
    }

    /** The parameter of a DBThread operation, and its result or error. */
    public static class DBParamHolder {
        public Object param;
        public Object value;
        public Exception e;
    }

    private WebCacheSQLiteHelper(Context context) {
        super(context, NAME, null, 1);
    }

    /**
     * The one helper of the app; the first call starts the DBThread with it and creates the
     * metadata tables.
     */
    public static synchronized WebCacheSQLiteHelper getInstance() {
        if (instance == null) {
            instance = new WebCacheSQLiteHelper(BaseApp.getInstance());
            DBThread.getInstance(instance);
            DBThread.make(OperationType.INIT);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[] {WebCacheData.BODIES, WebCacheData.LOCALSTORAGE}) {
            db.execSQL("CREATE TABLE " + table + " (key TEXT PRIMARY KEY, value BLOB)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
