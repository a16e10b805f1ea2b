/*
 * Stand-in for Google's Firebase Realtime Database: Google's servers cannot be reached here, so the data is
 * one in-memory tree (nested maps) shared by the whole process.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/** A place in the tree, named by its path of keys. */
public class DatabaseReference {
    private final List<String> mPath;

    DatabaseReference(List<String> path) {
        mPath = path;
    }

    /** The place below this one; pathString may hold several keys separated by '/'. */
    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<>(mPath);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                path.add(key);
            }
        }
        return new DatabaseReference(path);
    }

    /** Replaces everything at this place with a copy of value (null removes it). */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(mPath, value);
        return Tasks.forResult(null);
    }

    /** Reads the value now and hands it to the listener on the main looper. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(FirebaseDatabase.read(mPath));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
