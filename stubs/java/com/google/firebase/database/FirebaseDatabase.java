/*
 * Stand-in for the unserved library Firebase Realtime Database: FirebaseDatabase. There is no
 * server here; one in-process tree of nested maps per process holds everything written through
 * the DatabaseReference objects this class hands out.
 */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /**
     * Root node of the tree. Inner nodes are Map<String, Object>, leaves are the stored values.
     * Every read and write synchronizes on this map.
     */
    final Map<String, Object> root = new LinkedHashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Addresses the node at the given '/' separated path; empty segments are ignored, so "/errors"
     * and "errors" are the same node. The node need not exist yet.
     */
    public DatabaseReference getReference(final String path) {
        return new DatabaseReference(this, DatabaseReference.splitPath(path));
    }
}
