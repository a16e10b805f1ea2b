package com.ralnotor.troposphere.models;

/**
 * A vector of records packed in a byte array from offset on: word 2 holds the record count, the
 * words after it the record table, read by {@link #readRanges()}. Subclasses decide how words and
 * records are read and what an entry is.
 */
public abstract class AbstractFastVector<T> {

    protected final byte[] data;
    protected final int offset;
    protected int count;
    /** Where each record lies in data. */
    protected Range[] ranges;
    /** A buffer that preloadRecord may fill. */
    protected byte[] preloaded;

    public AbstractFastVector(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
        count = readInt(2);
        readRanges();
    }

    /** The number of records. */
    public int size() {
        return count;
    }

    public abstract String getString(int index);

    public abstract T getEntry(int index);

    /** Reads the int at the given word (4-byte) index counted from offset. */
    protected abstract int readInt(int wordOffset);

    protected abstract byte getByte(int index);

    protected abstract void preloadRecord(int index);

    /** Fills ranges with count records. */
    protected abstract void readRanges();

    public static class Range {
        public final int offset;
        public final int length;

        public Range(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }
}
