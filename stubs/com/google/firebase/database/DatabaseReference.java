// Stand-in for the Firebase Realtime Database (not served by any registry): a path into the
// local in-memory tree kept by FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The path may hold several keys separated by '/'. */
    public DatabaseReference child(String childPath) {
        List<String> keys = new ArrayList<>(path);
        for (String key : childPath.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return new DatabaseReference(database, keys);
    }

    /** Never fails here. */
    public Task<Void> setValue(Object value) {
        database.set(path, value);
        return Task.done(null);
    }

    /** Told at once with the value stored now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        listener.onDataChange(new DataSnapshot(key, database.get(path)));
    }

    /** Told at once of each existing child (onChildAdded), then of every later change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(path, listener);
    }
}
