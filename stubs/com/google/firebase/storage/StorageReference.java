package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Cloud Storage for Firebase's StorageReference: a path in the bucket of
 * {@link FirebaseStorage}.
 */
public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /** The path from the bucket root, beginning with "/". */
    public String getPath() {
        return "/" + path;
    }

    /** Starts copying the object into destinationFile. */
    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(this, FirebaseStorage.bucketFile(path), destinationFile);
        task.start();
        return task;
    }
}
