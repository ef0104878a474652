package com.google.firebase.firestore;

import java.util.List;

/**
 * Stand-in for Cloud Firestore's QuerySnapshot: the documents of a collection in the local store.
 */
public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }
}
