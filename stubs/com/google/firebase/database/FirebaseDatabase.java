// Stand-in for the Firebase Realtime Database (not served by any registry): a local, in-memory
// tree of maps keyed by path, lost when the process ends, with child listeners told of changes.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Root value: a Map, or null when empty. Stored maps are never changed, only replaced. */
    private Object root;
    private final List<Object[]> childListeners = new ArrayList<>(); // {path, ChildEventListener}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Nothing to do: the data lives in memory only. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Stores a copy of the value (maps as nested maps); null or an empty map removes the node. */
    synchronized void set(List<String> path, Object value) {
        List<Object> before = new ArrayList<>();
        for (Object[] entry : childListeners) {
            before.add(get(path(entry)));
        }
        root = with(root, path, 0, copy(value));
        // A listener may remove itself while being told, so walk a copy.
        List<Object[]> entries = new ArrayList<>(childListeners);
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = entries.get(i);
            tell((ChildEventListener) entry[1], before.get(i), get(path(entry)));
        }
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        childListeners.add(new Object[] {path, listener});
        tell(listener, null, get(path));
    }

    synchronized void removeChildListener(List<String> path, ChildEventListener listener) {
        for (int i = 0; i < childListeners.size(); i++) {
            Object[] entry = childListeners.get(i);
            if (entry[1] == listener && entry[0].equals(path)) {
                childListeners.remove(i);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> path(Object[] entry) {
        return (List<String>) entry[0];
    }

    /** Compares the children of a node before and after a write. */
    private static void tell(ChildEventListener listener, Object before, Object after) {
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
        for (Map.Entry<?, ?> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                listener.onChildRemoved(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        for (Map.Entry<?, ?> e : now.entrySet()) {
            Object was = old.get(e.getKey());
            if (was == null) {
                listener.onChildAdded(new DataSnapshot((String) e.getKey(), e.getValue()), null);
            } else if (!was.equals(e.getValue())) {
                listener.onChildChanged(new DataSnapshot((String) e.getKey(), e.getValue()), null);
            }
        }
    }

    /** Returns node with the value put at path[i..], copying each map on the way down. */
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                map.put((String) e.getKey(), e.getValue());
            }
        }
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Deep copy of maps and lists; null map entries are dropped and an empty map becomes null. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = copy(e.getValue());
                if (v != null) {
                    map.put(String.valueOf(e.getKey()), v);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object v : (List<?>) value) {
                list.add(copy(v));
            }
            return list;
        }
        return value;
    }
}
