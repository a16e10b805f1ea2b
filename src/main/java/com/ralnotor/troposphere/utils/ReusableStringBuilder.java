package com.ralnotor.troposphere.utils;

import java.util.ArrayDeque;

/**
 * A StringBuilder taken from a small pool: getBuilder() hands out an empty one, release() gives
 * it back.
 */
public final class ReusableStringBuilder {
    private static final int POOL_SIZE = 4;
    private static final ArrayDeque<ReusableStringBuilder> pool = new ArrayDeque<>(POOL_SIZE);

    private final StringBuilder builder = new StringBuilder();

    private ReusableStringBuilder() {
    }

    public static ReusableStringBuilder getBuilder() {
        synchronized (pool) {
            ReusableStringBuilder b = pool.poll();
            return b != null ? b : new ReusableStringBuilder();
        }
    }

    public ReusableStringBuilder append(Object value) {
        builder.append(value);
        return this;
    }

    public int length() {
        return builder.length();
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    /** Empties the builder and returns it to the pool; it must not be used afterwards. */
    public void release() {
        builder.setLength(0);
        synchronized (pool) {
            if (pool.size() < POOL_SIZE) {
                pool.push(this);
            }
        }
    }
}
