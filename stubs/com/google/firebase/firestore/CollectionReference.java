package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's CollectionReference: a path in the local store of
 * {@link FirebaseFirestore}.
 */
public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }
}
