package ru.telrira.drugs.support;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.telrira.drugs.model.Instruction;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;

/**
 * Loads instruction documents from the Firestore collection "instructions_v1" and downloads their
 * PDFs from Firebase Storage, reporting both through weakly held PdfDownloadListener callbacks.
 * loadInstruction keeps one InstructionLoader per instruction_key in instructionLoaders until the
 * load resolves or gives up. The loader moves InstructionState.state to 1 while loading, 2 once an
 * instruction is resolved and 3 on failure. downloadPdf keys three maps by storage path; the
 * progress, success, failure and cancel handlers look entries up there and remove them when
 * finished. setPaused stops or restarts retry polling for pending loaders.
 */
public class PdfDownloadManager {

    /**
     * Lets setPaused ignore repeated calls with the same value.
     */
    private boolean paused = false;

    /**
     * Removes every entry equal to listener, plus any null or cleared reference. With a null
     * argument it only prunes dead entries, because equals(null) is false.
     */
    public void removeListener( PdfDownloadListener listener ) {
        Iterator<WeakReference<PdfDownloadListener>> iterator = listeners.iterator();
        while(iterator.hasNext()) {
            WeakReference<PdfDownloadListener> element = iterator.next();
            if( null==element || null==element.get() || element.get().equals( listener ) ) {
                iterator.remove();
            }
        }
    }

    /**
     * Holds one pending load with its own retry schedule; its retry fields are mutated by
     * scheduleRetry and reset by startPolling.
     */
    private class InstructionLoader {
        InstructionState state;
        DocumentReference registration;

        public InstructionLoader( InstructionState state ) {
            this.state = state;
        }

        /**
         * Each retry first adds retryStepMs, so with the defaults the first retry waits 750 ms.
         * maxRetries starts at 1, so a plain load gets a single retry after a failure.
         */
        int retryDelayMs = 500;
        int retryStepMs = 250;
        int retryCount = 0;
        int maxRetries = 1;

        /**
         * The no-argument Handler binds to the Looper of the thread that creates the loader, and
         * retries run on that thread.
         */
        private Handler handler = new Handler();
        private Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                load();
            }
        };

        /**
         * With the defaults, the first failure sets retryCount to 1 and posts load() after 750 ms;
         * a second failure finds 1 >= 1, drops the loader, sets state 3 and notifies.
         */
        private void scheduleRetry() {
            if( retryCount >= maxRetries ) {
                instructionLoaders.remove( state.instruction_key );
                state.state = 3;
                notifyListeners( state );
                return;
            }
            retryCount++;
            retryDelayMs+= retryStepMs;
            // Removing before posting keeps at most one retry queued.
            handler.removeCallbacks( retryRunnable );
            handler.postDelayed( retryRunnable, retryDelayMs );
        }

        /**
         * Passes non-empty literal forms and sha1 values so the emptiness checks in
         * logInstructionEvent pass; isOutOfScope true files the record under "error".
         */
        private void reportError() {
            String plan = SubscriptionManager.getInstance().hasPurchase() ?
                    TextUtils.isEmpty( SubscriptionManager.getInstance().getActiveSku() ) ? SubscriptionManager.getInstance().getActiveSku() :
                            SubscriptionManager.getInstance().getActiveSku() : "free";
            AnalyticsLogger.logInstructionEvent(
                    plan.replace( ".", "_" ), "error", state.drug_str_id, "err", "sha1", "1.4.41(32000441) ru.telrira.drugs",
                    String.valueOf( 236 ), true, "drug_str_id=" + state.drug_str_id );
        }

        /**
         * Clears any earlier result and announces state 1 before the asynchronous get, so
         * listeners see loading on every retry.
         */
        public void load() {

            state.instruction = null;
            state.state = 1;
            notifyListeners( state );
            registration = FirebaseFirestore.getInstance().collection( "instructions_v1" ).document( state.instruction_key );
            registration.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    // The loader is dropped as soon as any answer arrives, so a new
                    // loadInstruction for this key is accepted from then on.
                    instructionLoaders.remove( state.instruction_key );
                    if( documentSnapshot.exists() ) {
                        state.instruction = documentSnapshot.toObject( Instruction.class );
                        onInstructionResolved( state );
                    } else {
                        reportError();
                        // Forcing retryCount to maxRetries makes scheduleRetry take the failure
                        // path at once, so a missing document is never retried.
                        retryCount = maxRetries;
                        scheduleRetry();
                    }
                }
            }).addOnFailureListener( new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // On an "offline" error, the Firestore network is disabled and then re-enabled
                    // before the retry is scheduled.
                    if( !TextUtils.isEmpty( e.getMessage() ) ) {
                        if( e.getMessage().contains( "offline" ) ) {
                            FirebaseFirestore.getInstance().disableNetwork();
                            FirebaseFirestore.getInstance().enableNetwork();
                        }
                    }
                    Log.e( "Instructions", "onFailure " + retryCount + " " + state.drug_str_id + " " + state.instruction_key + " " + e.getMessage() );
                    scheduleRetry();
                }
            } );
        }

        /**
         * Resets the schedule and allows 20 retries; the first load runs after 300 ms, and later
         * delays grow by 250 ms up to 5500 ms.
         */
        public void startPolling() {
            retryDelayMs = 500;
            retryStepMs = 250;
            retryCount = 0;
            maxRetries = 20;
            handler.removeCallbacks( retryRunnable );
            handler.postDelayed( retryRunnable, 300 );
        }

        /**
         * Only cancels a queued retry; a get already in flight still runs its callbacks and can
         * schedule another.
         */
        public void stopPolling() {
            handler.removeCallbacks( retryRunnable );
        }
    }

    /**
     * Weak references keep the manager from holding listeners alive; cleared entries are skipped
     * when notifying.
     */
    private ArrayList<WeakReference<PdfDownloadListener>> listeners = new ArrayList<>();

    private void notifyListeners( InstructionState state ) {
        for (WeakReference<PdfDownloadListener> listener : listeners) {
            if( null!=listener && null!= listener.get() ) {
                listener.get().onInstructionState(state);
            }
        }
    }

    /**
     * Marks the instruction as not existing when it belongs to a different drug than the one
     * requested, then logs the outcome. Example: requesting "a1" and getting a document for "b2"
     * sets exists false, logs source "X" and sends isOutOfScope true, so the record goes under
     * "error".
     */
    private void onInstructionResolved( InstructionState state ) {

        if( null!= state.instruction ) {
            state.state = 2;
            if( state.instruction.exists ) {
                if( !state.drug_str_id.equals( state.instruction.drug_str_id ) ) {
                    state.instruction.exists = false;
                }
            }

            String plan = SubscriptionManager.getInstance().hasPurchase() ?
                    TextUtils.isEmpty( SubscriptionManager.getInstance().getActiveSku() ) ? SubscriptionManager.getInstance().getActiveSku() :
                            SubscriptionManager.getInstance().getActiveSku() : "free";

            // Falls back to the requested drug id when the document has none.
            String drug_str_id = state.instruction.drug_str_id;
            String pharmaceutical_form_str_id = state.instruction.pharmaceutical_form_str_id;
            if( TextUtils.isEmpty( drug_str_id ) ) {
                drug_str_id = state.drug_str_id;
            }
            // Nothing is recorded if the document's form id or sha1 is empty, because
            // logInstructionEvent returns early.
            AnalyticsLogger.logInstructionEvent(
                    plan.replace( ".", "_" ), state.instruction.exists ? state.instruction.source.toUpperCase() : "X",
                    drug_str_id, pharmaceutical_form_str_id, state.instruction.sha1, "1.4.41(32000441) ru.telrira.drugs",
                    String.valueOf( 236 ), !state.drug_str_id.equals( state.instruction.drug_str_id ) && !TextUtils.isEmpty( state.instruction.drug_str_id ), "drug_str_id=" + state.drug_str_id );

            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so January is stored as 0.
            state.instruction.loading_month = calendar.get( Calendar.MONTH );
        } else {
            state.state = 3;
        }

        notifyListeners( state );
    }

    /**
     * Builds the storage path instructions_v1/<key>/<md5>.pdf and saves the file as <md5>.pdf
     * under external files/"files". It does nothing if key or md5 is empty.
     */
    public void downloadPdf( Context context, final PdfFile pdfFile ) {
        this.context = context;
        if( TextUtils.isEmpty( pdfFile.key ) ) return;
        if( TextUtils.isEmpty( pdfFile.md5 ) ) return;
        String key = "instructions_v1/" + pdfFile.key + "/" + pdfFile.md5 + ".pdf";
        StorageReference pdfRef = FirebaseStorage.getInstance().getReference().child( key );

        // A second request for a path already downloading is ignored.
        if( downloadTasks.containsKey( pdfRef.getPath() ) ) return;

        OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // find the download this listener was registered for
                String key = "";
                // The failure callback gets no storage path, so it finds its own key by comparing
                // listener identity. If no entry matches, key stays "" and the removals below do
                // nothing.
                for (Map.Entry<String, OnFailureListener> entry : failureListeners.entrySet()) {
                    if( entry.getValue().equals( this ) ) {
                        key = entry.getKey();
                        break;
                    }
                }

                if( pdfFiles.containsKey( key ) ) {
                    for (WeakReference<PdfDownloadListener> listener : listeners) {
                        if( null!=listener && null!=listener.get() ) {
                            pdfFiles.get(key).isDownloading = false;
                            listener.get().onDownloadCancelled(pdfFiles.get(key));
                        }
                    }
                }
                downloadTasks.remove( key );
                failureListeners.remove( key );
                pdfFiles.remove( key );
            }
        };

        final FileDownloadTask downloadTask = pdfRef.getFile( new File( context.getExternalFilesDir("files"), pdfFile.md5 + ".pdf" ) );
        // The entries are stored before the handlers are attached so every handler can find them
        // by path.
        pdfFiles.put( pdfRef.getPath(), pdfFile );
        downloadTasks.put( pdfRef.getPath(), downloadTask );
        failureListeners.put( pdfRef.getPath(), failureListener );

        downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Writes the PdfFile json next to the PDF as <key>.info, then marks the file as
                // local and notifies listeners.
                if( pdfFiles.containsKey( taskSnapshot.getStorage().getPath() ) ) {

                    File outFile = new File( PdfDownloadManager.this.context.getExternalFilesDir("files"), pdfFiles.get( taskSnapshot.getStorage().getPath() ).key + ".info" );
                    try {
                        // close() in finally runs even if write throws; a write failure is only
                        // logged and completion is still reported.
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter( new FileOutputStream( outFile ) );
                        try {
                            outputStreamWriter.write( pdfFiles.get( taskSnapshot.getStorage().getPath() ).json );
                        } finally {
                            outputStreamWriter.close();
                        }
                    }

                    catch (IOException e) {
                        Log.e("Exception", "File write failed: " + e.toString());
                    }

                    for (WeakReference<PdfDownloadListener> listener : listeners) {
                        if( null!=listener && null!=listener.get() ) {
                            pdfFiles.get( taskSnapshot.getStorage().getPath() ).isDownloading = false;
                            pdfFiles.get( taskSnapshot.getStorage().getPath() ).isLocalFileExists = true;
                            listener.get().onDownloadComplete( pdfFiles.get( taskSnapshot.getStorage().getPath() ) );
                        }
                    }
                }
                // Entries are cleared even when the path was not tracked.
                downloadTasks.remove( taskSnapshot.getStorage().getPath() );
                failureListeners.remove( taskSnapshot.getStorage().getPath() );
                pdfFiles.remove( taskSnapshot.getStorage().getPath() );
            }
        });
        downloadTask.addOnFailureListener( failureListener );
        downloadTask.addOnProgressListener( new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Example: 512 of 2048 bytes gives 25.0, stored as 25. A total of 0 yields NaN or
                // Infinity from the double division rather than an exception.
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                if( pdfFiles.containsKey( taskSnapshot.getStorage().getPath() ) ) {
                    for (WeakReference<PdfDownloadListener> listener : listeners) {
                        if( null!=listener && null!=listener.get() ) {
                            pdfFiles.get( taskSnapshot.getStorage().getPath() ).isDownloading = true;
                            pdfFiles.get( taskSnapshot.getStorage().getPath() ).progress = (int)progress;
                            listener.get().onDownloadProgress( pdfFiles.get( taskSnapshot.getStorage().getPath() ) );
                        }
                    }
                }
            }
        } );

    }

    /**
     * These three maps share one key, the storage path, and are filled and cleared together.
     */
    HashMap<String, PdfFile> pdfFiles = new HashMap<>();
    HashMap<String, FileDownloadTask> downloadTasks = new HashMap<>();
    HashMap<String, OnFailureListener> failureListeners = new HashMap<>();
    private HashMap<String, InstructionLoader> instructionLoaders = new HashMap<>();
    /**
     * Set by the most recent downloadPdf; the success handler and cancelDownload read it, so
     * cancelDownload depends on an earlier downloadPdf call.
     */
    Context context;

    /**
     * Copies key, drug id and info into a fresh state, so the loader changes its own object and
     * listeners receive that copy, not the caller's.
     */
    public void loadInstruction( InstructionState state ) {
        InstructionState requestedState = new InstructionState();
        requestedState.instruction_key = state.instruction_key;
        requestedState.drug_str_id = state.drug_str_id;
        requestedState.instruction_key = state.instruction_key;
        requestedState.info = state.info;

        // A key with a loader still pending is not loaded twice.
        if( instructionLoaders.containsKey( requestedState.instruction_key ) ) {
            Log.e( "Instructions", "queued " + requestedState.instruction_key );
            return;
        }

        if( !TextUtils.isEmpty( requestedState.instruction_key ) ) {
            InstructionLoader instructionLoader = new InstructionLoader( requestedState );
            instructionLoaders.put( requestedState.instruction_key, instructionLoader );
            instructionLoader.load();
        }
    }


    /**
     * Adding the same listener twice keeps both entries, so it is notified twice; the
     * removeListener(null) call only prunes dead references.
     */
    public void addListener( PdfDownloadListener listener ) {
        listeners.add( new WeakReference<PdfDownloadListener>( listener ) );
        removeListener( null );
    }

    public interface PdfDownloadListener {
        void onInstructionState( InstructionState state );
        void onDownloadProgress(final PdfFile pdfFile);
        void onDownloadCancelled( final PdfFile pdfFile );
        void onDownloadComplete( final PdfFile pdfFile );
    }

    /**
     * Rebuilds the same storage path as downloadPdf. It tells listeners the download was cancelled
     * and deletes the local file, then cancels the task.
     */
    public void cancelDownload( PdfFile pdfFile ) {
        if( TextUtils.isEmpty( pdfFile.key ) ) return;
        if( TextUtils.isEmpty( pdfFile.md5 ) ) return;
        String key = "instructions_v1/" + pdfFile.key + "/" + pdfFile.md5 + ".pdf";
        StorageReference pdfRef = FirebaseStorage.getInstance().getReference().child( key );

        // The pdfFiles entry is removed before the task is cancelled, so any later failure
        // callback for this path finds nothing to report again.
        if( pdfFiles.containsKey( pdfRef.getPath() ) ) {
            pdfFiles.get( pdfRef.getPath() ).isDownloading = false;
            File localFile = new File(context.getExternalFilesDir("files"), pdfFile.md5 + ".pdf");
            localFile.delete();
            for (WeakReference<PdfDownloadListener> listener : listeners) {
                if (null != listener && null != listener.get()) {
                    listener.get().onDownloadCancelled(pdfFiles.get(pdfRef.getPath()));
                }
            }

            pdfFiles.remove( pdfRef.getPath() );
        }

        if( downloadTasks.containsKey( pdfRef.getPath() ) ) {
            downloadTasks.get( pdfRef.getPath() ).cancel();
            downloadTasks.remove( pdfRef.getPath() ).cancel();
            failureListeners.remove( pdfRef.getPath() );
        }
    }

    /**
     * Pausing stops retries for each pending loader, and resuming restarts each with a fresh
     * 20-retry schedule. loadInstruction does not check paused, so loads started while paused run
     * immediately.
     */
    public void setPaused( boolean paused ) {
        if( this.paused==paused ) return;
        this.paused = paused;
        for (InstructionLoader loader: instructionLoaders.values()) {
            if( this.paused ) {
                loader.stopPolling();
            } else {
                loader.startPolling();
            }
        }
    }
}
