package com.ralnotor.troposphere.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnotor.troposphere.utils.logging.TropoLogger;

/**
 * A key → bytes table of the web cache database. Its methods run on the DBThread (PUT_DATA,
 * GET_DATA, DELETE_DATA) and never throw, since an exception there would end that thread.
 */
public class WebCacheData {

    private static final String TAG = "webcache_data";
    /** The table of response bodies, keyed by URL. */
    static final String BODIES = "data";
    /** The table of Localstorage, keyed by URL. */
    static final String LOCALSTORAGE = "localstorage";

    private final String table;

    public WebCacheData(String table) {
        this.table = table;
    }

    /** Stores data under key, replacing what was there. */
    public void insert(String key, byte[] data) {
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", data);
            db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to store %s", key);
        }
    }

    public void deleteItem(String key) {
        try {
            db().delete(table, "key = ?", new String[] {key});
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to delete %s", key);
        }
    }

    /** The bytes stored under key, or null. */
    public byte[] select(String key) {
        try (Cursor c = db().query(table, new String[] {"value"}, "key = ?", new String[] {key},
                null, null, null)) {
            return c.moveToNext() ? c.getBlob(0) : null;
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to read %s", key);
            return null;
        }
    }

    /** Opens the transaction that DBThread's BEGIN_TRANSACTION nests its own in. */
    public static void beginTransaction() {
        db().beginTransaction();
    }

    /** Ends the transaction of beginTransaction, keeping its changes when commit is true. */
    public static void finishTransaction(boolean commit) {
        SQLiteDatabase db = db();
        if (commit) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
    }

    private static SQLiteDatabase db() {
        return WebCacheSQLiteHelper.getInstance().getWritableDatabase();
    }
}
