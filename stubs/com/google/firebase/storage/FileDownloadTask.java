/*
 * The copy thread settles the completion source exactly once: a missing bucket file, a cancel or
 * an I/O error fails it, and a whole copy succeeds with the final byte counts.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Stand-in for Cloud Storage for Firebase's FileDownloadTask: copies the bucket file on a
 * background thread, in chunks paced as over a network, reporting progress after each; the local
 * file appears once the copy is whole. The outcome goes through a gms Task. Progress, success and
 * failure listeners run on the main thread, as in the real SDK. cancel stops the copy, drops what
 * was copied and fails the task.
 */
public class FileDownloadTask {

    private static final int CHUNK_SIZE = 512;
    /** Time a chunk takes, as over a network, so a download can be seen in progress and cancelled. */
    private static final long CHUNK_DELAY_MS = 100;

    private final StorageReference reference;
    private final File source;
    private final File destination;
    private final TaskCompletionSource<TaskSnapshot> completion = new TaskCompletionSource<>();
    private final ArrayList<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private volatile boolean cancelled;

    FileDownloadTask(StorageReference reference, File source, File destination) {
        this.reference = reference;
        this.source = source;
        this.destination = destination;
    }

    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public StorageReference getStorage() {
            return reference;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        completion.getTask().addOnSuccessListener(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        completion.getTask().addOnFailureListener(listener);
        return this;
    }

    public synchronized FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** False when the task has already finished. */
    public boolean cancel() {
        if (completion.getTask().isComplete()) {
            return false;
        }
        cancelled = true;
        return true;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                copy();
            }
        }, "FileDownloadTask").start();
    }

    private void copy() {
        if (!source.isFile()) {
            // Failures here are a plain FileNotFoundException, IOException or
            // InterruptedException, where the Firebase SDK gives a StorageException carrying an
            // error code such as object-not-found or canceled.
            completion.setException(new FileNotFoundException("Object does not exist at location."));
            return;
        }
        long total = source.length();
        long transferred = 0;
        File part = null;
        try {
            part = File.createTempFile(destination.getName(), ".part", destination.getParentFile());
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    transferred += read;
                    postProgress(new TaskSnapshot(transferred, total));
                    Thread.sleep(CHUNK_DELAY_MS);
                }
            }
            if (cancelled) {
                part.delete();
                completion.setException(new IOException("The operation was cancelled."));
                return;
            }
            Files.move(part.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | InterruptedException e) {
            if (part != null) {
                part.delete();
            }
            completion.setException(e);
            return;
        }
        completion.setResult(new TaskSnapshot(transferred, total));
    }

    private void postProgress(final TaskSnapshot snapshot) {
        TaskExecutors.MAIN_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<OnProgressListener<? super TaskSnapshot>> listeners;
                synchronized (FileDownloadTask.this) {
                    listeners = new ArrayList<>(progressListeners);
                }
                for (OnProgressListener<? super TaskSnapshot> listener : listeners) {
                    listener.onProgress(snapshot);
                }
            }
        });
    }
}
