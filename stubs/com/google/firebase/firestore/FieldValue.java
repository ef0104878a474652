package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's FieldValue: the server-timestamp marker, which the local store
 * writes as the time of the set.
 */
public class FieldValue {

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue();
    }
}
