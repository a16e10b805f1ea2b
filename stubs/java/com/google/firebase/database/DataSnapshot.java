/*
 * Stand-in for Google's Firebase Realtime Database: Google's servers cannot be reached here, so the data is
 * one in-memory tree (nested maps) shared by the whole process.
 */
package com.google.firebase.database;

/** The value read at one place. */
public class DataSnapshot {
    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    /** A Map for a node with children, the stored value for a leaf, null when nothing is there. */
    public Object getValue() {
        return mValue;
    }
}
