package com.google.firebase.database;

import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database's FirebaseDatabase (the SDK is not served here and
 * cannot run on the JVM). Keeps in memory the values set under their paths; a value set under a
 * path replaces whatever was kept under it.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final TreeMap<String, Object> values = new TreeMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void setValue(String path, Object value) {
        // drops the path and all below it ('0' follows '/')
        values.remove(path);
        values.subMap(path + "/", path + "0").clear();
        if (value != null) {
            values.put(path, value);
        }
    }
}
