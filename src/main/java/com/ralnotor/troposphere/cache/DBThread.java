/*
 * A single worker thread runs all web-cache database work one operation at a time. Callers on any
 * thread queue a DBOperation holding a type, a semaphore and a holder, then block on that
 * semaphore until the worker has run the operation. The worker opens the writable database on the
 * first operation, dispatches on the type, and leaves results in the holder's value or e field.
 * BEGIN_TRANSACTION and FINISH_TRANSACTION let several later operations share one transaction.
 * Queued operations run only once getInstance has started the worker.
 */
package com.ralnotor.troposphere.cache;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;
import com.ralnotor.troposphere.utils.ReusableStringBuilder;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.jsonmap.JSONArray;

/**
 * DBThread is a thread for executing db operations on a separate thread.
 */
public class DBThread extends Thread {

    private static final String TAG = "db_thread";

    /**
     * Static, so every make call feeds the one running worker; with no capacity given, put
     * effectively never waits for room.
     */
    private static final BlockingQueue<DBOperation> sharedQueue = new LinkedBlockingQueue<DBOperation>();
    /**
     * Created and started by the first getInstance call only.
     */
    private static DBThread thread;

    /**
     * Replaced on every getInstance call; read only when the database is opened, in run and init.
     */
    private WebCacheSQLiteHelper helper;
    /**
     * Opened lazily by run and set to null by init, so the next operation reopens it through the
     * helper.
     */
    private SQLiteDatabase db;
    /**
     * Compiled on first use by bindAndInsertMetadata and reused while a transaction is open; run
     * closes it after any operation that ends outside one.
     */
    private SQLiteStatement insertStatement;
    /**
     * True between BEGIN_TRANSACTION and FINISH_TRANSACTION; while set, insert, delete and
     * setDBVersion join the open transaction instead of starting their own.
     */
    private boolean inTransaction;

    private DBThread() {
    }

    public static DBThread getInstance(WebCacheSQLiteHelper helper) {
        if (thread == null) {
            thread = new DBThread();
            thread.start();
        }
        // The helper is replaced even on an existing worker, but it takes effect only the next
        // time db is null.
        thread.helper = helper;
        return thread;
    }

    /**
     * Make performs the specified operation on the thread's queue, when free,
     * and waits for it to complete.
     *
     * @param type The DBOperation to perform
     */
    public static void make(OperationType type) {
        // A null literal resolves to the DBParamHolder overload, so the operation carries no
        // holder; this form suits types whose handler ignores the holder, such as
        // BEGIN_TRANSACTION, INIT or SET_PRAGMA.
        make(type, null);
    }

    /**
     * Make performs the specified operation on the thread's queue, when free,
     * and waits for it to complete.
     *
     * @param type The DBOperation to perform
     * @param param The parameter necessary to create the data for the request
     */
    public static void make(OperationType type, Object param) {
        // The new holder is not handed back, so any result the worker writes into value is out of
        // the caller's reach; this form suits operations run only for their effect.
        DBParamHolder holder = new DBParamHolder();
        holder.param = param;
        make(type, holder);
    }

    /**
     * Runs the specified action on the thread's queue, when free,
     * and waits for it to complete.
     *
     * @param action The action to run
     */
    public static void makeAction(DBAction action) {
        make(OperationType.DB_ACTION, action);
    }

    public static void makeAction(DBParamHolder holder) {
        // The holder's param must already be the DBAction; the worker passes this same holder to
        // it, so the action can leave a result the caller reads afterwards.
        make(OperationType.DB_ACTION, holder);
    }

    /**
     * Make performs the specified operation on the thread's queue, when free,
     * and waits for it to complete.
     *
     * @param type The DBOperation to perform
     * @param holder The holder carrying the parameter and receiving the result
     */
    public static void make(OperationType type, DBParamHolder holder) {
        // Zero permits, so acquire blocks until the worker releases after this operation; a
        // semaphore per call pairs each caller with its own operation.
        Semaphore s = new Semaphore(0);
        try {
            sharedQueue.put(new DBOperation(type, s, holder));
            // An interrupt ends the wait early. The operation stays queued and still runs, so
            // holder may be unset when this returns; the caller's interrupt flag is set again.
            s.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        // An interrupt while waiting on take ends the loop and the worker; operations still queued
        // then never run and their callers stay blocked.
        try {
            while (true) {
                // Operations run strictly in queue order, one at a time, so all database access is
                // serialized on this thread.
                DBOperation op = sharedQueue.take();
                if (db == null) {
                    db = helper.getWritableDatabase();
                }
                try {
                    // Each case casts holder.param to the shape its callers must supply; a wrong
                    // shape throws ClassCastException, and FINISH_TRANSACTION with a null param
                    // throws on unboxing, both logged below.
                    switch (op.type) {
                        case BEGIN_TRANSACTION:
                            beginTransaction();
                            break;
                        case DELETE:
                            delete((String) op.holder.param);
                            break;
                        case FINISH_TRANSACTION:
                            finishTransaction((Boolean) op.holder.param);
                            break;
                        case INIT:
                            init();
                            break;
                        case INSERT:
                            insert((WebCacheMetadata) op.holder.param);
                            break;
                        case UPDATE_VERSION:
                            setDBVersion((Object[]) op.holder.param);
                            break;
                        case GET:
                            getMetadata(op.holder);
                            break;
                        case GET_VERSION:
                            getDBVersion(op.holder);
                            break;
                        case SEARCH:
                            search(op.holder);
                            break;
                        case GET_DB_NAMES:
                            getDBNames(op.holder);
                            break;
                        case SET_PRAGMA:
                            setPragma();
                            break;
                        case PUT_DATA:
                            // PUT_DATA expects {WebCacheData, String key, byte[] data}.
                            Object[] putWebCacheDataParams = (Object[]) op.holder.param;
                            WebCacheData dataWebCache = (WebCacheData) putWebCacheDataParams[0];
                            String putKey = (String) putWebCacheDataParams[1];
                            byte[] data = (byte[]) putWebCacheDataParams[2];
                            if (data != null) {
                                dataWebCache.insert(putKey, data);
                            } else {
                                // putting no data removes the item
                                dataWebCache.deleteItem(putKey);
                            }
                            break;
                        case GET_DATA:
                            // GET_DATA expects {WebCacheData, String key}; the selected result
                            // goes to value.
                            Object[] getWebCacheDataParams = (Object[]) op.holder.param;
                            WebCacheData webCacheData = (WebCacheData) getWebCacheDataParams[0];
                            String key = (String) getWebCacheDataParams[1];
                            op.holder.value = webCacheData.select(key);
                            break;
                        case DELETE_DATA:
                            // DELETE_DATA expects {WebCacheData, String key}.
                            Object[] deleteWebCacheDataParams = (Object[]) op.holder.param;
                            WebCacheData deleteData = (WebCacheData) deleteWebCacheDataParams[0];
                            String deleteKey = (String) deleteWebCacheDataParams[1];
                            deleteData.deleteItem(deleteKey);
                            break;
                        case DB_ACTION:
                            DBAction action = (DBAction) op.holder.param;
                            action.run(op.holder);
                            break;
                    }

                    // Inside a transaction the compiled insert is kept so each INSERT reuses it;
                    // FINISH_TRANSACTION clears the flag, so the statement closes at the end of
                    // that same operation.
                    if (!inTransaction && insertStatement != null) {
                        insertStatement.close();
                        insertStatement = null;
                    }

                } catch (RuntimeException e) {
                    // A failed operation ends itself, not the worker, so later operations still
                    // run.
                    TropoLogger.e(TAG, e, "Unable to run %s", op.type);
                } finally {
                    // Releasing in finally wakes the caller even if the operation throws.
                    op.s.release();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * The caller supplies a TreeSet in param; names are added in sorted order, the same set is
     * returned in value, and a query failure is stored in holder.e instead of being logged.
     */
    private void getDBNames(DBParamHolder holder) {
        TreeSet<String> toFill = (TreeSet<String>) holder.param;
        holder.value = toFill;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT name FROM db_versions;", null);

            while (c.moveToNext()) {
                toFill.add(c.getString(0));
            }
        } catch (Exception e) {
            holder.e = e;
        } finally {
            // Errors while closing the cursor are ignored so they cannot replace the result.
            if (c != null)
                try {
                    c.close();
                } catch (Exception e) {
                }
        }
    }

    /**
     * Creates the metadata and db_versions tables if they don't exist.
     */
    public void init() {
        // Uses its own handle from the helper; both CREATE statements share one transaction, so a
        // failure rolls both back, and finally resets db so the next operation reopens it.
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
            database.beginTransaction();
            // Column order matches the six bindings in bindAndInsertMetadata: url, status_code,
            // date, flags, headers, freshness_lifetime.
            database.execSQL("CREATE TABLE IF NOT EXISTS metadata ( url TEXT PRIMARY KEY, status_code INTEGER, date INTEGER, flags INTEGER NOT NULL DEFAULT 0, headers TEXT, freshness_lifetime INTEGER)");
            database.execSQL("CREATE TABLE IF NOT EXISTS db_versions (name TEXT PRIMARY KEY,version INTEGER);");
            database.setTransactionSuccessful();
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to initialize database thread.");
        } finally {
            try {
                if (database != null) {
                    database.endTransaction();
                }
            } catch (Exception e) {
            }
            db = null;
        }
    }

    /**
     * Gets the db version given the db name
     *
     * @param holder
     *            the db name
     */
    private void getDBVersion(DBParamHolder holder) {
        // Leaves value unset when no row matches; failures are logged, not stored in the holder.
        Cursor c = null;
        try {
            String dbName = (String) holder.param;
            c = db.rawQuery("SELECT * FROM db_versions WHERE name=?",
                    new String[] {dbName});
            if (c.moveToNext()) {
                // SELECT * returns name then version, so index 1 is the version.
                holder.value = c.getInt(1);
            }
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to get db version.");
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Parses the query after the WebCache.SEARCH_URL prefix: prefix plus "?url=foo&limit=5" builds
     * "SELECT * FROM metadata WHERE url like '%foo%' LIMIT 5" and returns the matches as an
     * indented JSON array with status 200.
     */
    private void search(DBParamHolder holder) {
        String url = (String) holder.param;
        // The url must be at least as long as the prefix; shorter input throws, and run logs it.
        String queryString = url.substring(WebCache.SEARCH_URL.length());
        if (queryString.startsWith("?"))
            queryString = queryString.substring(1);
        // A bare prefix leaves an empty string, which splits to one empty part and yields 400.
        String[] queries = queryString.split("&");

        // Stays 200 unless a part is malformed (400) or the query fails (500); the first bad part
        // stops parsing.
        int statusCode = 200;
        ReusableStringBuilder where = ReusableStringBuilder.getBuilder();
        int limit = 0;
        for (String query : queries) {
            // "url=" drops its trailing empty part and a value containing '=' gives more than two
            // parts; either way the result is 400.
            String[] queryParts = query.split("=");
            if (queryParts.length != 2) {
                statusCode = 400;
                break;
            }

            String name = queryParts[0];
            String value = queryParts[1];

            try {
                if (name.equals("url")) {
                    // Several url filters must all match.
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append(name);
                    // sqlEscapeString quotes the value and doubles inner quotes; stripping the
                    // outer quotes lets it sit inside the like literal, so o'k becomes o''k.
                    String escaped = DatabaseUtils.sqlEscapeString(value);
                    escaped = escaped.substring(1, escaped.length() - 1);
                    where.append(" like '%").append(escaped).append("%'");
                } else if (name.toLowerCase().equals("limit")) {
                    // A non-numeric limit throws and yields 400; zero or negative adds no LIMIT
                    // clause.
                    limit = Integer.parseInt(value);
                } else {
                    statusCode = 400;
                    break;
                }
            } catch (Exception e) {
                TropoLogger.e(TAG, e,
                        "Unable to search data in localstorage.");
                statusCode = 400;
                break;
            }
        }

        byte[] contents = null;

        if (statusCode == 200) {
            String sql = "SELECT * FROM metadata".concat((where.length() > 0 ? " WHERE "
                    .concat(where.toString())
                    : ""));
            if (limit > 0) {
                sql = sql.concat(" LIMIT ").concat(String.valueOf(limit));
            }
            Cursor c = null;
            try {
                c = db.rawQuery(sql, null);
                JSONArray searchResults = new JSONArray();
                while (c.moveToNext()) {
                    WebCacheMetadata m = new WebCacheMetadata(c);
                    searchResults.put(m.toJSON());
                }

                // Pretty-printed with four-space indents, encoded in the platform default charset.
                contents = searchResults.toString(4).getBytes();
            } catch (Exception e) {
                TropoLogger.e(TAG, e,
                        "Unable to search data in localstorage.");
                // A failed query gives 500 with an empty body.
                statusCode = 500;
            } finally {
                if (c != null)
                    c.close();
                c = null;
            }

        }

        if (statusCode == 200) {
            holder.value = new CacheResponse(url, contents, statusCode);
        } else {
            CacheResponse error = new CacheResponse(url, new byte[0],
                    statusCode);
            error.setStatusCode(statusCode);
            holder.value = error;
            where.release();
        }

    }

    /**
     * Gets the metadata for the specified url.
     *
     * @param holder
     *            the html url; its value receives the metadata, left unset if not found.
     */
    private void getMetadata(DBParamHolder holder) {
        // Leaves value unset when the url has no row; failures are only logged.
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM metadata WHERE url = ?",
                    new String[] {(String) holder.param});
            if (c.moveToNext()) {
                holder.value = new WebCacheMetadata(c);
            }
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to get metadata");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts or updates the metadata based on their existing by url.
     *
     * @param metadata
     *            The metadata to insert or update.
     */
    private void insert(WebCacheMetadata metadata) {
        // Starts its own transaction only when none is open; a failure then rolls back this
        // insert, while inside a batch it is logged and the batch goes on.
        boolean inTransaction = false;
        try {
            inTransaction = !this.inTransaction;
            if (inTransaction) {
                db.beginTransaction();
            }
            bindAndInsertMetadata(metadata);
            if (inTransaction) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to insert metadata.");
        } finally {
            if (inTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces the metadata row for the url using the cached insert statement.
     *
     * @param m
     *            The metadata to store.
     */
    private void bindAndInsertMetadata(WebCacheMetadata m) {
        // Deleting first gives replace semantics, since url is the primary key and a plain INSERT
        // of an existing url would fail.
        db.delete("metadata", " url = ?", new String[] {m.url});
        if (insertStatement == null) {
            insertStatement = db
                    .compileStatement("INSERT INTO metadata values (?,?,?,?,?,?)");
        }
        insertStatement.bindString(1, m.url);
        insertStatement.bindLong(2, m.statusCode);
        insertStatement.bindLong(3, m.date);
        insertStatement.bindLong(4, m.flags);

        if (m.headers != null) {
            insertStatement.bindString(5, m.headers);
        } else {
            // the statement is reused, so clear a previous binding
            insertStatement.bindNull(5);
        }
        // The last of six bindings, matching the column order of the metadata table.
        insertStatement.bindLong(6, m.freshnessLifetime);
        insertStatement.executeInsert();

    }

    /**
     * Deletes the stored metadata by url.
     *
     * @param url
     *            The url of the request.
     */
    private void delete(String url) {
        // Same pattern as insert: its own transaction only outside a batch.
        boolean started = false;
        try {
            started = !inTransaction;
            if (started) {
                db.beginTransaction();
            }
            db.delete("metadata", " url = ?", new String[] {url});
            if (started) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Bad delete");
        } finally {
            if (started) {
                db.endTransaction();
            }
        }
    }

    /**
     * Sets the db version for the given name
     *
     * @param params
     *            the db name and the version
     */
    private void setDBVersion(Object[] params) {
        // params is {String name, Integer version}; a wrong shape or a null version throws here,
        // outside the try, and reaches run's handler.
        String tableName = (String) params[0];
        int version = (Integer) params[1];

        boolean inTrans = false;
        try {

            inTrans = !this.inTransaction;
            // INSERT OR REPLACE keys on name, so setting a version again overwrites the row; the
            // statement is compiled fresh each call.
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO db_versions VALUES (?, ?)");
            statement.bindString(1, tableName);
            statement.bindLong(2, version);
            if (inTrans) {
                db.beginTransaction();
            }
            statement.execute();
            statement.close();
            if (inTrans) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to set database version.");
        } finally {
            if (inTrans) {
                db.endTransaction();
            }
        }
    }

    /**
     * WebCacheData starts its transaction before this database, and finishTransaction ends them in
     * reverse order.
     */
    private void beginTransaction() {
        WebCacheData.beginTransaction();
        db.beginTransaction();
        inTransaction = true;
    }

    /**
     * Needs an open transaction from BEGIN_TRANSACTION; without commit, endTransaction rolls back
     * everything since the begin.
     */
    private void finishTransaction(boolean commit) {
        if (commit) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        inTransaction = false;
        WebCacheData.finishTransaction(commit);
    }

    /**
     * Has no body, so SET_PRAGMA only opens the database if needed and releases its caller.
     */
    private void setPragma() {
    }
}
