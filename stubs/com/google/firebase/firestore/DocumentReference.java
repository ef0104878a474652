package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Stand-in for Cloud Firestore's DocumentReference over the local store of
 * {@link FirebaseFirestore}. set keeps the data (a map or an object, turned into JSON; a
 * {@link FieldValue#serverTimestamp()} becomes the current time); get answers from the store.
 * Both return finished tasks, whose listeners run on the main thread as the Task API does.
 */
public class DocumentReference {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(FieldValue.class, new JsonSerializer<FieldValue>() {
                @Override
                public JsonElement serialize(FieldValue src, Type typeOfSrc, JsonSerializationContext context) {
                    return context.serialize(new Date());
                }
            })
            .create();

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<Void> set(Object data) {
        firestore.put(path, GSON.toJsonTree(data).getAsJsonObject());
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(firestore.find(path)));
    }
}
