// Stand-in for the Firebase Realtime Database (not served by any registry): a key and the value
// stored under it when it was read.
package com.google.firebase.database;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A Map for a node with children, a plain value, or null when nothing is stored. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }
}
