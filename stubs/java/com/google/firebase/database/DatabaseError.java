/*
 * Stand-in for Google's Firebase Realtime Database: Google's servers cannot be reached here, so the data is
 * one in-memory tree (nested maps) shared by the whole process. The in-memory tree has no access rules, so
 * no read is ever refused and this error is never made; it exists as the type listeners take.
 */
package com.google.firebase.database;

/** Why a read was refused. */
public class DatabaseError {
    private final String mDetails;

    DatabaseError(String details) {
        mDetails = details;
    }

    public String getDetails() {
        return mDetails;
    }
}
