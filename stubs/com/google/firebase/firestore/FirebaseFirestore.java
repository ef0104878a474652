package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Cloud Firestore's FirebaseFirestore (the SDK is not served here and cannot run on
 * the JVM). A local document store: documents set are kept in memory, and a get is answered from
 * them or, failing that, from the seed file {@code <checkout>/stubs/data/firestore/<path>.json}.
 * The checkout is the system property {@code drugs.checkout} (default: the working directory).
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final HashMap<String, JsonObject> documents = new HashMap<>();
    private FirebaseFirestoreSettings settings;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public Task<Void> disableNetwork() {
        return Tasks.forResult(null);
    }

    public Task<Void> enableNetwork() {
        return Tasks.forResult(null);
    }

    synchronized void put(String path, JsonObject data) {
        documents.put(path, data);
    }

    /** The document at path, or null when neither the store nor a seed file holds it. */
    synchronized JsonObject find(String path) {
        if (!documents.containsKey(path)) {
            JsonObject data = readSeed(new File(seedDir(), path + ".json"));
            if (data == null) {
                return null;
            }
            documents.put(path, data);
        }
        return documents.get(path);
    }

    /** The documents directly under a collection path, seeds included, by document path. */
    synchronized TreeMap<String, JsonObject> findAll(String collectionPath) {
        File[] seeds = new File(seedDir(), collectionPath).listFiles();
        if (seeds != null) {
            for (File seed : seeds) {
                if (seed.getName().endsWith(".json")) {
                    find(collectionPath + "/" + seed.getName().substring(0, seed.getName().length() - 5));
                }
            }
        }
        TreeMap<String, JsonObject> found = new TreeMap<>();
        for (Map.Entry<String, JsonObject> entry : documents.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(collectionPath + "/") && path.indexOf('/', collectionPath.length() + 1) < 0) {
                found.put(path, entry.getValue());
            }
        }
        return found;
    }

    private static File seedDir() {
        return new File(System.getProperty("drugs.checkout", "."), "stubs/data/firestore");
    }

    private static JsonObject readSeed(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            return null;
        }
    }
}
