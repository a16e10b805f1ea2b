package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;

/**
 * Code run on the DBThread (DBThread.makeAction); results go into the holder.
 */
public interface DBAction {
    void run(DBParamHolder holder);
}
