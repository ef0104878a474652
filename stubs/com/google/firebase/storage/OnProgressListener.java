package com.google.firebase.storage;

/**
 * Stand-in for Cloud Storage for Firebase's OnProgressListener.
 */
public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
