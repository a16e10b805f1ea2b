/*
 * Stand-in for Google's Firebase Realtime Database: Google's servers cannot be reached here, so the data is
 * one in-memory tree (nested maps) shared by the whole process.
 */
package com.google.firebase.database;

/** Receives a read on the main thread. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
