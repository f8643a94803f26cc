/*
 * Stand-in for the unserved library Firebase Realtime Database: DatabaseReference. A reference is
 * a path into the in-process tree kept by FirebaseDatabase; writes change that tree at once. The
 * app only writes, so getValue() is the one plain read accessor (the real API reads through
 * listeners).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> segments;

    DatabaseReference(final FirebaseDatabase database, final List<String> segments) {
        this.database = database;
        this.segments = Collections.unmodifiableList(segments);
    }

    static List<String> splitPath(final String path) {
        if (path == null) {
            throw new IllegalArgumentException("path is null");
        }
        final List<String> result = new ArrayList<>();
        for (final String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    /** Addresses the node at the given '/' separated path below this one. */
    public DatabaseReference child(final String path) {
        final List<String> child_segments = new ArrayList<>(segments);
        child_segments.addAll(splitPath(path));
        return new DatabaseReference(database, child_segments);
    }

    /**
     * Replaces this node with the value. A Map becomes a subtree (its keys are child names), null
     * removes the node, anything else is stored as it is.
     */
    public void setValue(final Object value) {
        synchronized (database.root) {
            write(segments, value);
        }
    }

    /**
     * Merges the map into this node: each key (which may be a '/' separated path) is set as with
     * setValue, and the node's other children stay.
     */
    public void updateChildren(final Map<String, Object> update) {
        synchronized (database.root) {
            for (final Map.Entry<String, Object> entry : update.entrySet()) {
                final List<String> path = new ArrayList<>(segments);
                path.addAll(splitPath(entry.getKey()));
                write(path, entry.getValue());
            }
        }
    }

    /**
     * Returns a copy of what is stored at this node: nested Maps for a subtree, the stored value for
     * a leaf, null when nothing is there.
     */
    public Object getValue() {
        synchronized (database.root) {
            Object node = database.root;
            for (final String segment : segments) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<?, ?>) node).get(segment);
            }
            return copy(node);
        }
    }

    @SuppressWarnings("unchecked")
    private void write(final List<String> path, final Object value) {
        final Object node_value = toNode(value);

        if (path.isEmpty()) {
            database.root.clear();
            if (node_value instanceof Map) {
                database.root.putAll((Map<String, Object>) node_value);
            } else if (node_value != null) {
                throw new IllegalArgumentException("only a map can be stored at the root");
            }
            return;
        }

        // Walk down to the parent, creating inner nodes (and replacing leaves) on the way.
        final List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> parent = database.root;
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(parent);
            Object next = parent.get(path.get(i));
            if (!(next instanceof Map)) {
                if (node_value == null) {
                    return; // nothing stored there to remove
                }
                next = new LinkedHashMap<String, Object>();
                parent.put(path.get(i), next);
            }
            parent = (Map<String, Object>) next;
        }

        final String key = path.get(path.size() - 1);
        if (node_value == null) {
            parent.remove(key);
            // A node left without children no longer exists.
            for (int i = parents.size() - 1; i >= 0 && parent.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                parent = parents.get(i);
            }
        } else {
            parent.put(key, node_value);
        }
    }

    /** Turns maps into fresh tree nodes (dropping null children); returns null for an empty map. */
    private static Object toNode(final Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        final Map<String, Object> node = new LinkedHashMap<>();
        for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            final Object child = toNode(entry.getValue());
            if (child != null) {
                node.put(String.valueOf(entry.getKey()), child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static Object copy(final Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        final Map<String, Object> result = new LinkedHashMap<>();
        for (final Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            result.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }
}
