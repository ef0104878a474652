package com.google.firebase.firestore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Stand-in for Cloud Firestore's DocumentSnapshot: the data the local store held for a document,
 * mapped onto a class by its field names with gson.
 */
public class DocumentSnapshot {

    private final JsonObject data;

    DocumentSnapshot(JsonObject data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        return new Gson().fromJson(data, valueType);
    }
}
