package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Cloud Storage for Firebase's FirebaseStorage (the SDK is not served here and cannot
 * run on the JVM). Its bucket is the directory {@code <checkout>/stubs/data/storage}; the checkout
 * is the system property {@code drugs.checkout} (default: the working directory).
 */
public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File bucketFile(String path) {
        return new File(System.getProperty("drugs.checkout", "."), "stubs/data/storage/" + path);
    }
}
