package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's FirebaseFirestoreSettings: holds what the app sets; the local
 * store does not act on it.
 */
public final class FirebaseFirestoreSettings {

    private final boolean persistenceEnabled;
    private final long cacheSizeBytes;

    private FirebaseFirestoreSettings(Builder builder) {
        persistenceEnabled = builder.persistenceEnabled;
        cacheSizeBytes = builder.cacheSizeBytes;
    }

    public static final class Builder {
        private boolean persistenceEnabled = true;
        private long cacheSizeBytes = 100 * 1024 * 1024;

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        public Builder setCacheSizeBytes(long bytes) {
            // Any value is taken in this stub, unlike Firestore, which throws
            // IllegalArgumentException for sizes under 1 MB other than unlimited.
            cacheSizeBytes = bytes;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
