package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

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

    /** The documents the store holds in this collection, as a finished task. */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (JsonObject data : firestore.findAll(path).values()) {
            documents.add(new DocumentSnapshot(data));
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
