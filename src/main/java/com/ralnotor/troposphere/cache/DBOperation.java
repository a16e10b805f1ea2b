package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;

import java.util.concurrent.Semaphore;

/**
 * One operation queued for the DBThread: what to do, the holder of its parameter and result, and
 * the semaphore the worker releases when it is done.
 */
class DBOperation {
    final OperationType type;
    final Semaphore s;
    final DBParamHolder holder;

    DBOperation(OperationType type, Semaphore s, DBParamHolder holder) {
        this.type = type;
        this.s = s;
        this.holder = holder;
    }
}
