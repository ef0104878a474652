/*
 * Keeps a drug reference database and the user's own data behind one background thread, and hands
 * results back to the main thread through listener callbacks. Public methods are called on the
 * main thread. Each one either answers from in-memory maps and notifies listeners at once, or
 * posts a WorkerMessage to workerHandler. dispatchRequest then queries DrugDao, UserDataDao,
 * InstructionRepository or the PdfDownloadManager and posts a reply, which mainHandler turns into
 * a cache write plus a broadcast. workerHandler exists only after start() has run run(), so most
 * entry points poll every 300 or 1000 ms until it does, while a few drop the request or need it
 * set already.
 */
package ru.telrira.drugs.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import com.google.gson.Gson;

import ru.telrira.drugs.NotificationHelper;
import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.support.db.DrugDao;
import ru.telrira.drugs.db.DrugsOpenHelper;
import ru.telrira.drugs.history.UserDataDao;
import ru.telrira.drugs.instructions.InstructionRepository;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.Instruction;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.model.SearchResult;

public class DrugRepository extends Thread {
    /**
     * Both handlers use these constants' ordinal() as Message.what, so requests to the worker and
     * replies to the main thread share one numbering. The values are only compared inside this
     * process, so adding or reordering constants changes no behaviour as long as every sender and
     * receiver keeps going through ordinal().
     */
    enum WorkerMessage {
        DoSearch,
        SearchComplete,
        DrugInfo,
        GetMoleculeDrugs,
        MoleculeDrugs,
        AddToRecent,
        AddedToRecent,
        HistoryLoaded,
        AllDrugsLoaded,
        AddToSearchHistory,
        SearchHistoryLoaded,
        ClearSearchHistory,
        ClearRecent,
        ClearBookmarks,
        BookmarksLoaded,
        AddToBookmarks,
        DeleteFromBookmarks,
        AddedToBookmarks,
        DeletedFromBookmarks,
        LoadDrugInstruction,
        GetFTGDrugs,
        FTGDrugs,
        GetATCDrugs,
        ATCDrugs,
        GetDrugInfo,
        Mkb10,
        DoMkb102017Search,
        Mkb102017SearchComplete,
        GetFtg,
        Ftg,
        DoFtgSearch,
        FtgSearchComplete,
        GetHomeopathyDrugs,
        HomeopathyDrugs,
        DoHomeopathySearch,
        HomeopathySearchComplete,
        GetInstruction,
        InstructionStateChanged,
        DrugsByMolecules,
        DrugsByFtgs,
        DrugsByForm,
        FTGDrugsByMolecules,
        FTGDrugsByForm,
        SetBookmarksGroup,
        BookmarksGroupsLoaded,
        SetDrugBookmarksGroups,
        GetATC,
        ATC,
        ATCDrugsByForm,
        DeleteBookmarksGroup,
        GetMkb10,
        ATCSearchComplete,
        UpdateNetworkState,
        ThreadInicialized,
        UpdateInstructionMap,
        InstructionMapUpdated,
        ReportAddingInstruction,
        ReportAddingPDFInstruction,
        RemoveReportAddingInstruction,
        RemoveReportAddingPDFInstruction,
        DoATCSearch,
        DownloadPDF,
        CancelDownloadPDF,
        onPDFDownloadProgressChanged,
        onPDFDownloadFailed,
        onPDFDownloadSuccess
    }

    /**
     * Every callback runs on the main thread, either from mainHandler or from a public method's
     * cache-hit path, so an implementation may touch views directly. A cache-hit replay runs
     * synchronously inside the caller's own call, before that call returns.
     */
    public interface DrugsListener {
        void onRecentLoaded();

        void onBookmarksLoaded();

        void onSearchHistoryLoaded();

        void onBookmarksGroupsLoaded();

        void onInitialized();

        void onSearchResult(SearchResult result);

        void onHomeopathySearchResult(SearchResult result);

        void onFtgSearchResult(RefItemsSearchResult result);

        void onMkb102017SearchResult(RefItemsSearchResult result);

        void onDrugInfo(Drug drug);

        void onMoleculeDrugs(int aid, ArrayList<Drug> adrugs);

        void onDrugsByMolecule(int aid, LinkedHashMap<String, ArrayList<Drug>> adrugs);

        void onDrugsByFtg(int aid, LinkedHashMap<String, ArrayList<Drug>> adrugs);

        void onDrugsByForm(int aid, LinkedHashMap<String, ArrayList<Drug>> adrugs);

        void onFtgDrugs(int aid, ArrayList<Drug> adrugs);

        void onAtcDrugs(int aid, ArrayList<Drug> adrugs);

        void onMkb10Items(String idx, ArrayList<RefBookItem> aitems);

        void onFtgItems(ArrayList<RefBookItem> aitems);

        void onAtcItems(String idx, ArrayList<RefBookItem> aitems);

        void onHomeopathyDrugs(ArrayList<Drug> ahomeopathy_drugs);

        void onAtcSearchResult(RefItemsSearchResult result);

        void onInstructionChanged(InstructionState instructionState);

        void onFtgDrugsByMolecule(int ftgId, LinkedHashMap<String, ArrayList<Drug>> ftgDrugsByMolecule);

        void onFtgDrugsByForm(int ftgId, LinkedHashMap<String, ArrayList<Drug>> ftgDrugsByForm);

        void onAtcDrugsByForm(int aid, LinkedHashMap<String, ArrayList<Drug>> ftgDrugsByForm);

        void onBookmarksGroupChanged(String key, String value);

        void onSearchResultUpdated();

        void onPdfDownloadProgress(PdfFile pdfFile);

        void onPdfDownloadFailed(PdfFile pdfFile);

        void onPdfDownloadSuccess(PdfFile pdfFile);
    }

    /**
     * Turns true on the main thread when the worker's ThreadInicialized reply is handled and never
     * returns to false. Because run() posts the drug, recent, bookmark and search-history replies
     * before that message, all of those lists are in place once this is true.
     */
    public boolean ready = false;
    /**
     * Last value given to setNetworkOnline. It is kept even while workerHandler is still null, and
     * the ThreadInicialized handler re-sends it to the worker.
     */
    private boolean networkOnline = false;
    private static final Pattern URL_PATTERN = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Latest download snapshot per PdfFile md5, written by the progress, failure and success
     * replies in mainHandler. A later message for the same md5 overwrites the earlier entry, so
     * only the newest state is held.
     */
    public HashMap<String, PdfFile> pdfFiles = new HashMap<>();
    /**
     * Callback registered with the PdfDownloadManager in run(). None of its methods touch the
     * repository's maps or listeners. Each one ends by posting a message to mainHandler, and the
     * main thread does the caching and notifying.
     */
    PdfDownloadManager.PdfDownloadListener loaderCallback = new PdfDownloadManager.PdfDownloadListener() {
        // Reads the whole file line by line and joins the lines with no separator, so line breaks
        // are dropped: "a\nb" becomes "ab". A missing or unreadable file is only logged, and
        // whatever text was read before the error is returned, possibly an empty string.
        public String readFile(File file) {
            StringBuilder text = new StringBuilder();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
            } catch (FileNotFoundException e) {
                Log.e("pdf_file", e.getLocalizedMessage());

            } catch (IOException e) {
                Log.e("pdf_file", e.getLocalizedMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.e("pdf_file", e.getLocalizedMessage());
                    }
                }
            }
            return text.toString();
        }

        @Override
        public void onInstructionState(InstructionState instructionState) {
            // Only a state equal to 2 whose instruction has a non-empty pdf_file string gets its
            // PDF description parsed. Every other state is forwarded to the main thread unchanged.
            if (instructionState.instruction != null && instructionState.state == 2 && !TextUtils.isEmpty(instructionState.instruction.pdf_file)) {
                Log.d("pdf_file", instructionState.instruction.pdf_file);
                Gson deserializer = new Gson();
                try {
                    // pdf_file holds PdfFile JSON, and the parsed object keeps the raw JSON as
                    // well. Two files in the app's external "files" directory are then checked:
                    // "<md5>.pdf" sets isLocalFileExists on the server description, and
                    // "<key>.info", when present, is parsed into local_pdf with its own raw JSON.
                    instructionState.instruction.pdf = deserializer.fromJson(instructionState.instruction.pdf_file, PdfFile.class);
                    instructionState.instruction.pdf.json = instructionState.instruction.pdf_file;
                    File pdfFile = new File(context.getExternalFilesDir("files"), instructionState.instruction.pdf.key + ".info");
                    instructionState.instruction.pdf.isLocalFileExists = new File(context.getExternalFilesDir("files"), instructionState.instruction.pdf.md5 + ".pdf").exists();
                    if (pdfFile.exists()) {
                        Log.d("pdf_file", "Local file exists");
                        String data = readFile(pdfFile);
                        PdfFile localFile = deserializer.fromJson(data, PdfFile.class);
                        instructionState.instruction.local_pdf = localFile;
                        instructionState.instruction.local_pdf.isLocalFileExists = true;
                        instructionState.instruction.local_pdf.json = data;
                    } else {
                        Log.d("pdf_file", "Local file not exists");
                    }
                } catch (Exception e) {
                    // Any exception from parsing or from the file checks ends up here and clears
                    // pdf, so listeners then see no PDF description for this instruction.
                    instructionState.instruction.pdf = null;
                }
            }
            // Posted for every state, whether or not PDF parsing ran, so onInstructionStateChanged
            // on the main thread caches and broadcasts it.
            mainHandler.obtainMessage(WorkerMessage.InstructionStateChanged.ordinal(), instructionState).sendToTarget();
        }

        @Override
        public void onDownloadCancelled(PdfFile copy) {
            // Each download callback posts a new PdfFile built from the loader's object. The
            // instance the main thread stores in pdfFiles and passes to listeners is therefore a
            // different object from the one the loader keeps updating.
            PdfFile copy2 = new PdfFile(copy);
            mainHandler.obtainMessage(WorkerMessage.onPDFDownloadFailed.ordinal(), copy2).sendToTarget();
        }

        @Override
        public void onDownloadComplete(PdfFile copy) {
            PdfFile copy2 = new PdfFile(copy);
            mainHandler.obtainMessage(WorkerMessage.onPDFDownloadSuccess.ordinal(), copy2).sendToTarget();
        }

        @Override
        public void onDownloadProgress(PdfFile copy) {
            PdfFile copy2 = new PdfFile(copy);
            mainHandler.obtainMessage(WorkerMessage.onPDFDownloadProgressChanged.ordinal(), copy2).sendToTarget();
        }
    };
    /**
     * Weak references, so registering does not keep an activity or fragment alive. Collected
     * entries are skipped in every broadcast loop and removed only by removeListener. The list is
     * walked with for-each on the main thread, so adding or removing a listener from inside a
     * callback would throw ConcurrentModificationException.
     */
    private ArrayList<WeakReference<DrugsListener>> listeners = new ArrayList<>();
    /**
     * This map and the ones below are main-thread caches keyed by the id or index the request was
     * made with. When a public load method finds its key, it replays the stored value to all
     * listeners instead of asking the worker. clearCaches empties all of them.
     */
    private HashMap<Integer, Drug> drugsById = new HashMap<Integer, Drug>();
    /**
     * Holds only states equal to 2, keyed by instruction_key, so a later such state for the same
     * key replaces the earlier one.
     */
    public HashMap<String, InstructionState> instructionStates = new HashMap<>();
    private HashMap<Integer, ArrayList<Drug>> moleculeDrugs = new HashMap<Integer, ArrayList<Drug>>();
    private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> drugsByMolecule = new HashMap<>();
    private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> ftgDrugsByMolecule = new HashMap<>();
    private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> ftgDrugsByForm = new HashMap<>();
    private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> atcDrugsByForm = new HashMap<>();
    private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> drugsByFtg = new HashMap<>();
    private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> drugsByForm = new HashMap<>();
    private HashMap<Integer, ArrayList<Drug>> ftgDrugs = new HashMap<Integer, ArrayList<Drug>>();
    private HashMap<Integer, ArrayList<Drug>> atcDrugs = new HashMap<Integer, ArrayList<Drug>>();
    private HashMap<String, ArrayList<RefBookItem>> mkb10Items = new HashMap<String, ArrayList<RefBookItem>>();
    private HashMap<String, ArrayList<RefBookItem>> atcItems = new HashMap<String, ArrayList<RefBookItem>>();
    /**
     * Replaced by a new object on every rebuild, so a reference taken earlier goes stale.
     * onSearchResultUpdated tells holders to read this field again.
     */
    public SearchResult searchResult = new SearchResult();
    private DrugDao drugDao;
    private UserDataDao userDataDao;
    private InstructionRepository instructionDao;
    /**
     * Flat list of every drug, loaded once by run(); rebuildSearchResult turns it into
     * searchResult.
     */
    private ArrayList<Drug> allDrugs = new ArrayList<>();
    private ArrayList<RefBookItem> ftgItems = new ArrayList<>();
    /**
     * Newest first: the AddedToRecent handler moves or inserts entries at index 0.
     */
    private ArrayList<RecentRecord> recentRecords = new ArrayList<>();
    private ArrayList<BookmarksGroup> bookmarksGroups = new ArrayList<>();
    /**
     * Records grouped by bookmark group key. The whole map is replaced by BookmarksLoaded, and
     * setDrugBookmarkGroups and deleteBookmarksGroup edit it in place.
     */
    private HashMap<String, ArrayList<BookmarkRecord>> bookmarks = new HashMap<>();
    private ArrayList<String> searchHistory = new ArrayList<>();
    private PdfDownloadManager instructionLoader;
    /**
     * Instruction keys marked for reporting, kept in memory on the main thread and mirrored to
     * UserDataDao. run() replaces this set and reportingPdfs with the stored keys before it posts
     * ThreadInicialized.
     */
    public HashSet<String> reportingInstructions = new HashSet<>();
    public HashSet<String> reportingPdfs = new HashSet<>();
    /**
     * Null until run() builds it on the worker thread. The null checks and delayed retries in the
     * public methods are waiting for this assignment.
     */
    private Handler workerHandler;
    /**
     * Bound to the main looper when the field is initialized, so every reply from the worker or
     * from the download callback runs here on the main thread, whichever thread posted it.
     * Messages are handled one at a time in posting order.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WorkerMessage.ThreadInicialized.ordinal()) {
                // Re-sends a network state that may have been set before workerHandler existed,
                // because setNetworkOnline skips the worker while it is null.
                setNetworkOnline(networkOnline);
                ready = true;
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onInitialized();
                    }
                }
            } else if (msg.what == WorkerMessage.SearchComplete.ordinal()) {
                SearchResult result = (SearchResult) msg.obj;
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onSearchResult(result);
                    }
                }
            } else if (msg.what == WorkerMessage.HomeopathySearchComplete.ordinal()) {
                SearchResult result = (SearchResult) msg.obj;
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onHomeopathySearchResult(result);
                    }
                }
            } else if (msg.what == WorkerMessage.Mkb102017SearchComplete.ordinal()) {
                RefItemsSearchResult result = (RefItemsSearchResult) msg.obj;
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onMkb102017SearchResult(result);
                    }
                }
            } else if (msg.what == WorkerMessage.FtgSearchComplete.ordinal()) {
                RefItemsSearchResult result = (RefItemsSearchResult) msg.obj;
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onFtgSearchResult(result);
                    }
                }
            } else if (msg.what == WorkerMessage.ATCSearchComplete.ordinal()) {
                RefItemsSearchResult result = (RefItemsSearchResult) msg.obj;
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onAtcSearchResult(result);
                    }
                }
            } else if (msg.what == WorkerMessage.DrugInfo.ordinal()) {
                Drug drug = (Drug) msg.obj;
                // cacheDrug ignores null, so a lookup that found no drug stores nothing and
                // notifies no one.
                cacheDrug(drug);
            } else if (msg.what == WorkerMessage.MoleculeDrugs.ordinal()) {
                Pair<Integer, ArrayList<Drug>> moleculeDrugs = (Pair<Integer, ArrayList<Drug>>) msg.obj;
                cacheMoleculeDrugs(moleculeDrugs.first, moleculeDrugs.second);
            } else if (msg.what == WorkerMessage.DrugsByMolecules.ordinal()) {
                Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> sparseArray = (Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
                cacheDrugsByMolecule(sparseArray.first, sparseArray.second);
            } else if (msg.what == WorkerMessage.FTGDrugsByMolecules.ordinal()) {
                Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> sparseArray = (Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
                cacheFtgDrugsByMolecule(sparseArray.first, sparseArray.second);
            } else if (msg.what == WorkerMessage.FTGDrugsByForm.ordinal()) {
                Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> sparseArray = (Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
                cacheFtgDrugsByForm(sparseArray.first, sparseArray.second);
            } else if (msg.what == WorkerMessage.ATCDrugsByForm.ordinal()) {
                Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> sparseArray = (Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
                cacheAtcDrugsByForm(sparseArray.first, sparseArray.second);
            } else if (msg.what == WorkerMessage.DrugsByFtgs.ordinal()) {
                Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> sparseArray = (Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
                cacheDrugsByFtg(sparseArray.first, sparseArray.second);
            } else if (msg.what == WorkerMessage.DrugsByForm.ordinal()) {
                Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> sparseArray = (Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
                cacheDrugsByForm(sparseArray.first, sparseArray.second);
            } else if (msg.what == WorkerMessage.HomeopathyDrugs.ordinal()) {
                ArrayList<Drug> drugs = (ArrayList<Drug>) msg.obj;
                notifyHomeopathyDrugs(drugs);
            } else if (msg.what == WorkerMessage.FTGDrugs.ordinal()) {
                Pair<Integer, ArrayList<Drug>> moleculeDrugs = (Pair<Integer, ArrayList<Drug>>) msg.obj;
                cacheFtgDrugs(moleculeDrugs.first, moleculeDrugs.second);
            } else if (msg.what == WorkerMessage.ATCDrugs.ordinal()) {
                Pair<Integer, ArrayList<Drug>> moleculeDrugs = (Pair<Integer, ArrayList<Drug>>) msg.obj;
                cacheAtcDrugs(moleculeDrugs.first, moleculeDrugs.second);
            } else if (msg.what == WorkerMessage.Mkb10.ordinal()) {
                Pair<String, ArrayList<RefBookItem>> pair = (Pair<String, ArrayList<RefBookItem>>) msg.obj;
                cacheMkb10Items(pair.first, pair.second);
            } else if (msg.what == WorkerMessage.ATC.ordinal()) {
                Pair<String, ArrayList<RefBookItem>> pair = (Pair<String, ArrayList<RefBookItem>>) msg.obj;
                cacheAtcItems(pair.first, pair.second);
            } else if (msg.what == WorkerMessage.Ftg.ordinal()) {
                ArrayList<RefBookItem> items = (ArrayList<RefBookItem>) msg.obj;
                ftgItems = items;
                notifyFtgItemsLoaded();
            } else if (msg.what == WorkerMessage.AddedToRecent.ordinal()) {
                Pair<Long, RecentRecord> pair = (Pair<Long, RecentRecord>) msg.obj;
                // Moves a record to the front. An older entry with the same objectId and
                // objectType is removed first, so each object appears once. Example: list [A, B,
                // C] plus a new B gives [B, A, C]. Only the first match is removed.
                RecentRecord toDelete = null;
                for (RecentRecord old : recentRecords) {
                    if (old.objectId == pair.second.objectId && old.objectType == pair.second.objectType) {
                        toDelete = old;
                        break;
                    }
                }
                if (toDelete != null) {
                    recentRecords.remove(toDelete);
                }
                recentRecords.add(0, pair.second);
            } else if (msg.what == WorkerMessage.AddedToBookmarks.ordinal() || msg.what == WorkerMessage.DeletedFromBookmarks.ordinal()) {
                BookmarkRecord record = (BookmarkRecord) msg.obj;
                if (msg.what == WorkerMessage.AddedToBookmarks.ordinal()) {

                } else {

                }
            } else if (msg.what == WorkerMessage.HistoryLoaded.ordinal()) {
                // Replaced rather than merged, so the ClearRecent reply, which carries an empty
                // list, empties it.
                recentRecords = (ArrayList<RecentRecord>) msg.obj;
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onRecentLoaded();
                    }
                }
            } else if (msg.what == WorkerMessage.AllDrugsLoaded.ordinal()) {
                // AllDrugsLoaded is posted only from run(), before ThreadInicialized, so the flat
                // search list is already built when onInitialized fires.
                allDrugs = (ArrayList<Drug>) msg.obj;
                rebuildSearchResult();
            } else if (msg.what == WorkerMessage.BookmarksGroupsLoaded.ordinal()) {
                // addAll appends to whatever the list already holds instead of replacing it.
                // BookmarksGroupsLoaded is posted only once, from run().
                bookmarksGroups.addAll((ArrayList<BookmarksGroup>) msg.obj);
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onBookmarksGroupsLoaded();
                    }
                }
            } else if (msg.what == WorkerMessage.BookmarksLoaded.ordinal()) {
                // Replaces the whole map; ClearBookmarks posts an empty HashMap here.
                bookmarks = (HashMap<String, ArrayList<BookmarkRecord>>) msg.obj;
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onBookmarksLoaded();
                    }
                }
            } else if (msg.what == WorkerMessage.SearchHistoryLoaded.ordinal()) {
                // AddToSearchHistory and ClearSearchHistory both reuse this reply with the full
                // stored history, so after every change this list mirrors storage.
                searchHistory = (ArrayList<String>) msg.obj;
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onSearchHistoryLoaded();
                    }
                }
            } else if (msg.what == WorkerMessage.InstructionStateChanged.ordinal()) {
                InstructionState instructionState = (InstructionState) msg.obj;
                onInstructionStateChanged(instructionState);
            } else if (msg.what == WorkerMessage.InstructionMapUpdated.ordinal()) {
                Map<String, String> instructionMap = (Map<String, String>) msg.obj;
                NotificationHelper.peekInstance().handleMessage(instructionMap);
            } else if (msg.what == WorkerMessage.onPDFDownloadProgressChanged.ordinal()) {
                // All three download replies store the snapshot before notifying, so a listener
                // that reads pdfFiles inside its callback finds the same object it was handed.
                PdfFile pdfFile = (PdfFile) msg.obj;
                pdfFiles.put(pdfFile.md5, pdfFile);
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onPdfDownloadProgress(pdfFile);
                    }
                }
            } else if (msg.what == WorkerMessage.onPDFDownloadFailed.ordinal()) {
                PdfFile pdfFile = (PdfFile) msg.obj;
                pdfFiles.put(pdfFile.md5, pdfFile);
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onPdfDownloadFailed(pdfFile);
                    }
                }
            } else if (msg.what == WorkerMessage.onPDFDownloadSuccess.ordinal()) {
                PdfFile pdfFile = (PdfFile) msg.obj;
                pdfFiles.put(pdfFile.md5, pdfFile);
                for (WeakReference<DrugsListener> ref : listeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onPdfDownloadSuccess(pdfFile);
                    }
                }
            }
        }
    };
    private Context context;

    /**
     * Only stores the context; nothing is loaded until start() runs run() on this thread. The
     * context serves assets, database paths and external files for the thread's whole life.
     */
    public DrugRepository(Context context) {
        this.context = context;
    }

    /**
     * Stores the list under its id and broadcasts it. The same method handles both a fresh worker
     * reply and a cache-hit replay from loadAtcInfo, so listeners cannot tell the two apart.
     */
    private void cacheAtcDrugs(int aid, ArrayList<Drug> adrugs) {
        atcDrugs.put(aid, adrugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onAtcDrugs(aid, adrugs);
            }
        }
    }

    /**
     * Receives the form grouping that the worker posts right after the ATCDrugs list for the same
     * id, so listeners get onAtcDrugs first and onAtcDrugsByForm second.
     */
    private void cacheAtcDrugsByForm(int aid, LinkedHashMap<String, ArrayList<Drug>> ltempdrugs) {
        atcDrugsByForm.put(aid, ltempdrugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onAtcDrugsByForm(aid, ltempdrugs);
            }
        }
    }

    /**
     * Runs on the worker looper. Caches are filled only by mainHandler on the main thread; this
     * side reads and writes storage.
     */
    private void dispatchRequest(Message msg) {
        // Each search branch wraps the DAO's collection in a fresh result that records the query
        // it answers. A listener can therefore match a reply to its query when several searches
        // are in flight.
        if (msg.what == WorkerMessage.DoSearch.ordinal()) {
            String query = (String) msg.obj;
            Collection drugs = this.drugDao.searchDrugsByQuery(query);
            Log.d("DrugsList", "search - " + query + " - " + drugs.size() + " items");
            SearchResult result = new SearchResult();
            result.request = query;
            result.items = new ArrayList<>();
            result.items.addAll(drugs);
            mainHandler.obtainMessage(WorkerMessage.SearchComplete.ordinal(), result).sendToTarget();
        } else if (msg.what == WorkerMessage.DoHomeopathySearch.ordinal()) {
            String query = (String) msg.obj;
            Collection drugs = this.drugDao.searchDrugItems(query);
            Log.d("DrugsList", "search - " + query + " - " + drugs.size() + " items");
            SearchResult result = new SearchResult();
            result.request = query;
            result.items = new ArrayList<>();
            result.items.addAll(drugs);
            mainHandler.obtainMessage(WorkerMessage.HomeopathySearchComplete.ordinal(), result).sendToTarget();
        } else if (msg.what == WorkerMessage.GetInstruction.ordinal()) {
            // GetInstruction and LoadDrugInstruction both hand the state straight to the loader.
            // The outcome returns through loaderCallback.onInstructionState.
            InstructionState instructionState = (InstructionState) msg.obj;
            instructionLoader.loadInstruction(instructionState);
        } else if (msg.what == WorkerMessage.DoMkb102017Search.ordinal()) {
            String query = (String) msg.obj;
            Collection drugs = this.drugDao.searchMkb(query);
            Log.d("DrugsList", "search - " + query + " - " + drugs.size() + " items");
            RefItemsSearchResult result = new RefItemsSearchResult();
            result.request = query;
            result.items = new ArrayList<>();
            result.items.addAll(drugs);
            mainHandler.obtainMessage(WorkerMessage.Mkb102017SearchComplete.ordinal(), result).sendToTarget();
        } else if (msg.what == WorkerMessage.DoFtgSearch.ordinal()) {
            String query = (String) msg.obj;
            Collection drugs = this.drugDao.searchFtgs(query);
            Log.d("DrugsList", "search - " + query + " - " + drugs.size() + " items");
            RefItemsSearchResult result = new RefItemsSearchResult();
            result.request = query;
            result.items = new ArrayList<>();
            result.items.addAll(drugs);
            mainHandler.obtainMessage(WorkerMessage.FtgSearchComplete.ordinal(), result).sendToTarget();
        } else if (msg.what == WorkerMessage.DoATCSearch.ordinal()) {
            String query = (String) msg.obj;
            Collection<RefBookItem> drugs = this.drugDao.searchAtc(query);
            RefItemsSearchResult result = new RefItemsSearchResult();
            result.request = query;
            result.items = new ArrayList<>();
            result.items.addAll(drugs);
            mainHandler.obtainMessage(WorkerMessage.ATCSearchComplete.ordinal(), result).sendToTarget();
        } else if (msg.what == WorkerMessage.UpdateNetworkState.ordinal()) {
            // Pauses the loader while offline and resumes it when online. The flag arrives boxed
            // in msg.obj and is unboxed by the cast.
            boolean networkOnline = (boolean) msg.obj;
            instructionLoader.setPaused(!networkOnline);
        } else if (msg.what == WorkerMessage.ReportAddingInstruction.ordinal()) {
            // The four report branches only touch storage. The in-memory sets were already changed
            // on the main thread by the method that posted the request.
            String sha1 = (String) msg.obj;
            userDataDao.addReportAddingInstruction(sha1);
        } else if (msg.what == WorkerMessage.ReportAddingPDFInstruction.ordinal()) {
            String sha1 = (String) msg.obj;
            userDataDao.addReportAddingPdfInstruction(sha1);
        } else if (msg.what == WorkerMessage.RemoveReportAddingInstruction.ordinal()) {
            String sha1 = (String) msg.obj;
            userDataDao.removeReportAddingInstruction(sha1);
        } else if (msg.what == WorkerMessage.RemoveReportAddingPDFInstruction.ordinal()) {
            String sha1 = (String) msg.obj;
            userDataDao.removeReportAddingPdfInstruction(sha1);
        } else if (msg.what == WorkerMessage.UpdateInstructionMap.ordinal()) {
            Map<String, String> map = (Map<String, String>) msg.obj;
            // The same map object passed to enrichInstructionMessage is posted back, so whatever
            // that call adds to it is what reaches NotificationHelper on the main thread.
            drugDao.enrichInstructionMessage(map);
            mainHandler.obtainMessage(WorkerMessage.InstructionMapUpdated.ordinal(), map).sendToTarget();
        } else if (msg.what == WorkerMessage.GetDrugInfo.ordinal()) {
            Pair<Integer, String> query = (Pair<Integer, String>) msg.obj;
            Drug loadedDrug = this.drugDao.getDrugDetails(query);
            // Sent before the instruction lookups so listeners get onDrugInfo first. A null drug
            // is posted too and then dropped by cacheDrug.
            sendDrugInfo(loadedDrug);
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, from 0 for January to 11 for December, and is compared
            // with the stored loading_month below.
            int month = calendar.get(Calendar.MONTH);

            if (loadedDrug != null) {
                // For each form, a stored instruction is published at once with state 2, and a
                // network load is then queued unless it is fresh. A form can therefore produce two
                // state changes: the stored copy now and the loader's result later.
                for (DrugForm form : loadedDrug.forms) {
                    InstructionState instructionState = new InstructionState();
                    instructionState.drug_str_id = form.drug_str_id;
                    instructionState.instruction_key = form.instruction_key;

                    Instruction instruction = instructionDao.findBySha1(instructionState.instruction_key);
                    instructionState.instruction = instruction;
                    if (instruction != null) {
                        instructionState.state = 2;
                        if (instruction.exists) {
                            // An instruction that exists no longer needs a report. It is dropped
                            // from the in-memory set on the main thread and from storage here.
                            final String reportedSha1 = instruction.sha1;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    reportingInstructions.remove(reportedSha1);
                                }
                            });
                            userDataDao.removeReportAddingInstruction(instructionState.instruction.sha1);
                        }
                    }
                    mainHandler.obtainMessage(WorkerMessage.InstructionStateChanged.ordinal(), instructionState).sendToTarget();

                    // reload unless the stored instruction was already fetched this month
                    if ((instruction == null) || !instruction.exists || (month != instruction.loading_month)) {
                        // Example: an existing instruction with loading_month 4, looked up when
                        // MONTH is 5, is reloaded, while with MONTH 4 it is not. A separate
                        // InstructionState is built for the loader instead of reusing the one just
                        // posted, so the main thread and the loader never share that object.
                        InstructionState loaderMsg = new InstructionState();
                        loaderMsg.drug_str_id = form.drug_str_id;
                        loaderMsg.instruction_key = form.instruction_key;
                        instructionLoader.loadInstruction(loaderMsg);
                    }
                }
            }
        } else if (msg.what == WorkerMessage.LoadDrugInstruction.ordinal()) {
            InstructionState instructionState = (InstructionState) msg.obj;
            instructionLoader.loadInstruction(instructionState);
        } else if (msg.what == WorkerMessage.GetMoleculeDrugs.ordinal()) {
            Pair<Integer, String> moleculeDrugs = (Pair<Integer, String>) msg.obj;
            // Four replies are posted in a fixed order: the plain list, then the groupings by
            // molecule combination, by FTG and by form. mainHandler handles them in the same
            // order, so listeners get onMoleculeDrugs before the three grouped callbacks for that
            // id.
            ArrayList<Drug> drugs = this.drugDao.getDrugsByMolecule(moleculeDrugs);
            Pair<Integer, ArrayList<Drug>> res = new Pair<>(moleculeDrugs.first, drugs);
            mainHandler.obtainMessage(WorkerMessage.MoleculeDrugs.ordinal(), res).sendToTarget();
            LinkedHashMap<String, ArrayList<Drug>> ltempdrugs = this.drugDao.groupDrugsByMoleculeCombination(moleculeDrugs.first);
            Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> sparseArray = new Pair<>(moleculeDrugs.first, ltempdrugs);
            mainHandler.obtainMessage(WorkerMessage.DrugsByMolecules.ordinal(), sparseArray).sendToTarget();
            ltempdrugs = this.drugDao.groupDrugsByFtgForMolecule(moleculeDrugs.first);
            Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> arrayMap = new Pair<>(moleculeDrugs.first, ltempdrugs);
            mainHandler.obtainMessage(WorkerMessage.DrugsByFtgs.ordinal(), arrayMap).sendToTarget();
            ltempdrugs = this.drugDao.groupDrugsByFormForMolecule(moleculeDrugs.first);
            Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> arrayMap2 = new Pair<>(moleculeDrugs.first, ltempdrugs);
            mainHandler.obtainMessage(WorkerMessage.DrugsByForm.ordinal(), arrayMap2).sendToTarget();
        } else if (msg.what == WorkerMessage.GetHomeopathyDrugs.ordinal()) {
            ArrayList<Drug> drugs = this.drugDao.getHomeopathyDrugs();
            mainHandler.obtainMessage(WorkerMessage.HomeopathyDrugs.ordinal(), drugs).sendToTarget();
        } else if (msg.what == WorkerMessage.GetFTGDrugs.ordinal()) {
            // Same pattern with three replies, each keyed by ftgId: the plain list, the grouping
            // by molecule, then the grouping by form.
            Integer ftgId = (Integer) msg.obj;
            ArrayList<Drug> drugs = this.drugDao.getDrugsByFtg(ftgId);
            Pair<Integer, ArrayList<Drug>> res = new Pair<>(ftgId, drugs);
            mainHandler.obtainMessage(WorkerMessage.FTGDrugs.ordinal(), res).sendToTarget();
            LinkedHashMap<String, ArrayList<Drug>> ltempdrugs = this.drugDao.groupDrugsByMoleculeForFtg(ftgId);
            Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> sparseArray = new Pair<>(ftgId, ltempdrugs);
            mainHandler.obtainMessage(WorkerMessage.FTGDrugsByMolecules.ordinal(), sparseArray).sendToTarget();
            ltempdrugs = this.drugDao.groupDrugsByFormForFtg(ftgId);
            Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> arrayMap = new Pair<>(ftgId, ltempdrugs);
            mainHandler.obtainMessage(WorkerMessage.FTGDrugsByForm.ordinal(), arrayMap).sendToTarget();
        } else if (msg.what == WorkerMessage.GetATCDrugs.ordinal()) {
            // Two replies keyed by atcId: the plain list, then the grouping by form.
            Integer atcId = (Integer) msg.obj;
            ArrayList<Drug> drugs = this.drugDao.getDrugsByAtc(atcId);
            Pair<Integer, ArrayList<Drug>> res = new Pair<>(atcId, drugs);
            mainHandler.obtainMessage(WorkerMessage.ATCDrugs.ordinal(), res).sendToTarget();
            LinkedHashMap<String, ArrayList<Drug>> arrayMap = this.drugDao.groupDrugsByFormForAtc(atcId);
            Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> sparseArray = new Pair<>(atcId, arrayMap);
            mainHandler.obtainMessage(WorkerMessage.ATCDrugsByForm.ordinal(), sparseArray).sendToTarget();
        } else if (msg.what == WorkerMessage.GetMkb10.ordinal()) {
            String idx = (String) msg.obj;
            ArrayList<RefBookItem> mkbItems = this.drugDao.getMkbChildren(idx);
            Pair<String, ArrayList<RefBookItem>> res = new Pair<>(idx, mkbItems);
            mainHandler.obtainMessage(WorkerMessage.Mkb10.ordinal(), res).sendToTarget();
        } else if (msg.what == WorkerMessage.GetATC.ordinal()) {
            String idx = (String) msg.obj;
            ArrayList<RefBookItem> mkbItems = this.drugDao.getAtcChildren(idx);
            Pair<String, ArrayList<RefBookItem>> res = new Pair<>(idx, mkbItems);
            mainHandler.obtainMessage(WorkerMessage.ATC.ordinal(), res).sendToTarget();
        } else if (msg.what == WorkerMessage.GetFtg.ordinal()) {
            // Takes no argument and returns the whole list, which the main thread keeps in
            // ftgItems and replays from then on.
            ArrayList<RefBookItem> mkbItems = this.drugDao.getAllFtgs();
            mainHandler.obtainMessage(WorkerMessage.Ftg.ordinal(), mkbItems).sendToTarget();
        } else if (msg.what == WorkerMessage.AddToRecent.ordinal()) {
            RecentRecord recentRecord = (RecentRecord) msg.obj;
            // The record is posted back only after addRecent has stored it, so the in-memory list
            // is reordered after the write.
            long rowid = recentRecord.rowid;
            userDataDao.addRecent(recentRecord);
            Pair<Long, RecentRecord> res = new Pair<>(rowid, recentRecord);
            mainHandler.obtainMessage(WorkerMessage.AddedToRecent.ordinal(), res).sendToTarget();
        } else if (msg.what == WorkerMessage.AddToBookmarks.ordinal()) {
            Drug drug = (Drug) msg.obj;
            BookmarkRecord record = new BookmarkRecord();
            // number is 1 for homeopathy drugs and 0 otherwise, the same encoding that
            // rebuildSearchResult and setDrugBookmarkGroups use.
            record.number = drug.is_homeopathy ? 1 : 0;
            record.objectId = drug.id;
            record.objectStrId = drug.str_id;
            record.objectType = 1;
            record.title = drug.nameRu;
            userDataDao.insertBookmark(record);
            mainHandler.obtainMessage(WorkerMessage.AddedToBookmarks.ordinal(), record).sendToTarget();
        } else if (msg.what == WorkerMessage.SetDrugBookmarksGroups.ordinal()) {
            Pair<Drug, HashSet<String>> pair = (Pair<Drug, HashSet<String>>) msg.obj;
            // Persists the group set that setDrugBookmarkGroups already applied to the in-memory
            // map. No reply is posted.
            userDataDao.setDrugBookmarksGroups(pair.first, pair.second);
        } else if (msg.what == WorkerMessage.SetBookmarksGroup.ordinal()) {
            BookmarksGroup group = (BookmarksGroup) msg.obj;
            userDataDao.saveBookmarksGroup(group);
        } else if (msg.what == WorkerMessage.DeleteBookmarksGroup.ordinal()) {
            String key = ((String) msg.obj);
            // deleteBookmarksGroup already removed the group from memory; storage follows here.
            userDataDao.removeDrugBookmarks(key);
        } else if (msg.what == WorkerMessage.DeleteFromBookmarks.ordinal()) {
            Drug drug = (Drug) msg.obj;
            BookmarkRecord record = new BookmarkRecord();
            record.number = 0;
            record.objectId = drug.id;
            record.objectType = 1;
            record.title = drug.nameRu;
            userDataDao.replaceBookmark(record);
            mainHandler.obtainMessage(WorkerMessage.DeletedFromBookmarks.ordinal(), record).sendToTarget();
        } else if (msg.what == WorkerMessage.AddToSearchHistory.ordinal()) {
            String query = (String) msg.obj;
            userDataDao.addSearchQuery(query);
            // The history is re-read after the insert and posted whole, so the main thread takes
            // on whatever ordering or de-duplication storage applies.
            ArrayList<String> history = userDataDao.getSearchHistory();
            mainHandler.obtainMessage(WorkerMessage.SearchHistoryLoaded.ordinal(), history).sendToTarget();
        } else if (msg.what == WorkerMessage.ClearRecent.ordinal()) {
            userDataDao.clearRecent();
            // Each clear posts an empty collection as the matching "loaded" reply. The main-thread
            // copy is replaced and listeners are told exactly as after a load.
            mainHandler.obtainMessage(WorkerMessage.HistoryLoaded.ordinal(), new ArrayList<>()).sendToTarget();
        } else if (msg.what == WorkerMessage.ClearBookmarks.ordinal()) {
            userDataDao.clearBookmarks();
            mainHandler.obtainMessage(WorkerMessage.BookmarksLoaded.ordinal(), new HashMap<>()).sendToTarget();
        } else if (msg.what == WorkerMessage.ClearSearchHistory.ordinal()) {
            userDataDao.clearSearch();
            mainHandler.obtainMessage(WorkerMessage.SearchHistoryLoaded.ordinal(), new ArrayList<>()).sendToTarget();
        } else if (msg.what == WorkerMessage.DownloadPDF.ordinal()) {
            PdfFile pdfFile = (PdfFile) msg.obj;
            // The download manager gets the context for file storage. Progress, failure and
            // success come back through loaderCallback.
            instructionLoader.downloadPdf(context, pdfFile);
        } else if (msg.what == WorkerMessage.CancelDownloadPDF.ordinal()) {
            PdfFile pdfFile = (PdfFile) msg.obj;
            instructionLoader.cancelDownload(pdfFile);
        }

    }

    private void cacheAtcItems(String key, ArrayList<RefBookItem> drugs) {
        atcItems.put(key, drugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onAtcItems(key, drugs);
            }
        }
    }

    private void notifyHomeopathyDrugs(ArrayList<Drug> drugs) {
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onHomeopathyDrugs(drugs);
            }
        }
    }

    private void cacheFtgDrugs(int ftgId, ArrayList<Drug> drugs) {
        ftgDrugs.put(ftgId, drugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onFtgDrugs(ftgId, drugs);
            }
        }
    }

    private void cacheDrugsByForm(int ftgId, LinkedHashMap<String, ArrayList<Drug>> ltempdrugs) {
        drugsByForm.put(ftgId, ltempdrugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onDrugsByForm(ftgId, ltempdrugs);
            }
        }
    }

    /**
     * Called only from loadDrug after it has checked workerHandler; the log line records whether
     * the handler was null.
     */
    private void sendLoadDrug(Integer id, String strId) {
        Log.d("DrugsList", "loadDrug - " + id + " " + (workerHandler == null));
        Pair<Integer, String> idPair = new Pair<>(id, strId);
        workerHandler.obtainMessage(WorkerMessage.GetDrugInfo.ordinal(), idPair).sendToTarget();
    }

    private void cacheMkb10Items(String key, ArrayList<RefBookItem> drugs) {
        mkb10Items.put(key, drugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onMkb10Items(key, drugs);
            }
        }
    }

    private void sendUpdateInstructionMap(Map<String, String> instructionMap) {
        workerHandler.obtainMessage(WorkerMessage.UpdateInstructionMap.ordinal(), instructionMap).sendToTarget();
    }

    private void sendDrugInfo(Drug loadedDrug) {
        mainHandler.obtainMessage(WorkerMessage.DrugInfo.ordinal(), loadedDrug).sendToTarget();
    }

    /**
     * Listeners hear about every state, but only state 2 is cached, so instructionStates keeps the
     * last such state per key.
     */
    private void onInstructionStateChanged(InstructionState instructionState) {
        if (instructionState.state == 2) {
            instructionStates.put(instructionState.instruction_key, instructionState);
        }
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onInstructionChanged(instructionState);
            }
        }
    }

    private void cacheMoleculeDrugs(int mid, ArrayList<Drug> adrugs) {
        moleculeDrugs.put(mid, adrugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onMoleculeDrugs(mid, adrugs);
            }
        }
    }

    private void cacheDrugsByFtg(int fid, LinkedHashMap<String, ArrayList<Drug>> ldrugs) {
        drugsByFtg.put(fid, ldrugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onDrugsByFtg(fid, ldrugs);
            }
        }
    }

    /**
     * Both a worker reply and a cache-hit replay from loadDrug pass through here; re-putting an
     * already cached drug changes nothing.
     */
    private void cacheDrug(Drug drug) {
        if (drug != null) {
            drugsById.put(drug.id, drug);
            for (WeakReference<DrugsListener> ref : listeners) {
                if (ref != null && ref.get() != null) {
                    ref.get().onDrugInfo(drug);
                }
            }
        }
    }

    private void cacheDrugsByMolecule(int mid, LinkedHashMap<String, ArrayList<Drug>> adrugs) {
        drugsByMolecule.put(mid, adrugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onDrugsByMolecule(mid, adrugs);
            }
        }
    }

    private void cacheFtgDrugsByForm(int mid, LinkedHashMap<String, ArrayList<Drug>> adrugs) {
        ftgDrugsByForm.put(mid, adrugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onFtgDrugsByForm(mid, adrugs);
            }
        }
    }

    private void cacheFtgDrugsByMolecule(int mid, LinkedHashMap<String, ArrayList<Drug>> adrugs) {
        ftgDrugsByMolecule.put(mid, adrugs);
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onFtgDrugsByMolecule(mid, adrugs);
            }
        }
    }

    /**
     * Builds one SearchItem per drug, in allDrugs order, with number 1 marking homeopathy, then
     * tells listeners to re-read searchResult.
     */
    private void rebuildSearchResult() {
        searchResult = new SearchResult();
        int cnt = 0;
        for (Drug d : allDrugs) {
            SearchItem item = new SearchItem();
            if (d.is_homeopathy) {
                item.number = 1;
            }
            item.title = d.nameRu;
            item.objectId = d.id;
            item.objectStrId = d.str_id;
            item.objectType = 1;
            // cnt is the index of the drug just added, so the first ad item follows the 26th drug
            // (cnt 25). Example: 60 drugs with ads on give ads after the 26th and 51st drug, 62
            // items in all. With AdsConfig.shouldShowAds() false they give 60.
            searchResult.items.add(item);
            // an ad placeholder after every 25 drugs
            if (AdsConfig.shouldShowAds() && (cnt % 25) == 0 && cnt > 0) {
                item = new SearchItem();
                item.isAd = true;
                searchResult.items.add(item);
            }
            cnt++;
        }

        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onSearchResultUpdated();
            }
        }
    }

    private void notifyFtgItemsLoaded() {
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onFtgItems(ftgItems);
            }
        }
    }

    /**
     * Copies the bundled databases out of the assets when the stored version is older than
     * drugs_db_version or when either file for that version is missing. Example: a fresh install
     * reads -1, and 236 > -1, so both files are copied and 236 is saved. A later launch reads 236
     * and copies again only if a file has gone.
     */
    private void ensureDrugDatabase() {
        int drugs_db_version = 236;
        int currentVersion = PrefsManager.getInstance().getInt("drugs_db_version", -1);
        Crashlytics.log("drugs currentVersion - " + currentVersion + "; newVersion - " + drugs_db_version);
        Log.e("Drugs", "drugs c=" + currentVersion + ", n=" + drugs_db_version);
        if (drugs_db_version > currentVersion || !new File(DrugsOpenHelper.getDrugsDbPath(context, drugs_db_version)).exists() || !new File(DrugsOpenHelper.getPlaintextDbPath(context, drugs_db_version)).exists()) {
            Log.e("Drugs", "todo - update document's ids");
            // Files of the stored version and of the new one are deleted first, including the
            // drugs database's -wal and -shm side files, so each copy starts from an empty target.
            new File(DrugsOpenHelper.getDrugsDbPath(context, currentVersion)).delete();
            new File(DrugsOpenHelper.getPlaintextDbPath(context, currentVersion)).delete();
            new File(DrugsOpenHelper.getDrugsDbPath(context, currentVersion) + "-wal").delete();
            new File(DrugsOpenHelper.getDrugsDbPath(context, currentVersion) + "-shm").delete();
            new File(DrugsOpenHelper.getDrugsDbPath(context, drugs_db_version)).delete();
            new File(DrugsOpenHelper.getDrugsDbPath(context, drugs_db_version) + "-wal").delete();
            new File(DrugsOpenHelper.getDrugsDbPath(context, drugs_db_version) + "-shm").delete();

            File drugsDb = new File(DrugsOpenHelper.getDrugsDbPath(context, drugs_db_version));
            if (!drugsDb.getParentFile().exists()) {
                Log.e("Drugs", "drugsDb - creating " + drugsDb.getParentFile().getAbsolutePath());
                drugsDb.getParentFile().mkdirs();
            }
            if (drugsDb.exists()) {
                Log.e("Drugs", String.format("drugsDb.delete - %s", drugsDb.delete()));
            }
            Crashlytics.log("drugsDb - " + drugsDb.getAbsolutePath() + " " + drugsDb.getParentFile());
            try {
                // Assets are named "d_" or "p_" plus the version and ".db". Each is streamed in
                // 1024-byte chunks until read returns -1 at end of stream.
                InputStream is = context.getAssets().open("d_" + drugs_db_version + ".db");
                OutputStream os = new FileOutputStream(drugsDb);
                byte[] b = new byte[1024];
                int r;
                while ((r = is.read(b)) > 0) {
                    os.write(b, 0, r);
                }
                os.flush();
                os.close();
                is.close();
            } catch (Exception se) {
                Log.e("Drugs", "failed - " + se.getMessage());
                Crashlytics.log("failed - " + se.getMessage());
                // deliberately throws ArithmeticException
                int i = 100 / 0;
            }
            File drugsDbPlaintext = new File(DrugsOpenHelper.getPlaintextDbPath(context, drugs_db_version));
            if (!drugsDbPlaintext.getParentFile().exists()) {
                Log.e("Drugs", "drugsDbP - creating " + drugsDbPlaintext.getParentFile().getAbsolutePath());
                drugsDbPlaintext.getParentFile().mkdirs();
            }
            if (drugsDbPlaintext.exists()) {
                Log.e("Drugs", String.format("drugsDbP.delete - %s", drugsDbPlaintext.delete()));
            }
            Crashlytics.log("drugsDbP - " + drugsDbPlaintext.getAbsolutePath() + " " + drugsDbPlaintext.getParentFile());
            try {
                InputStream is = context.getAssets().open("p_" + drugs_db_version + ".db");
                OutputStream os = new FileOutputStream(drugsDbPlaintext);
                byte[] b = new byte[1024];
                int r;
                while ((r = is.read(b)) > 0) {
                    os.write(b, 0, r);
                }
                os.flush();
                os.close();
                is.close();
                // The version is saved only after both copies finish, so an interruption anywhere
                // before this line makes the next launch copy everything again.
                PrefsManager.getInstance().putInt2("drugs_db_version", drugs_db_version);
            } catch (Exception se) {
                Log.e("Drugs", "failed - " + se.getMessage());
                Crashlytics.log("failed - " + se.getMessage());
                // deliberately throws ArithmeticException
                int i = 100 / 0;
            }
        }
    }

    /**
     * Drops the key from memory at once and from storage on the worker; workerHandler must already
     * be set.
     */
    private void unmarkInstructionReporting(String sha1) {
        reportingInstructions.remove(sha1);
        workerHandler.obtainMessage(WorkerMessage.RemoveReportAddingInstruction.ordinal(), sha1).sendToTarget();
    }

    private void unmarkPdfReporting(String sha1) {
        reportingPdfs.remove(sha1);
        workerHandler.obtainMessage(WorkerMessage.RemoveReportAddingPDFInstruction.ordinal(), sha1).sendToTarget();
    }

    /**
     * Scans every group for records whose objectStrId equals the drug's str_id and whose
     * objectType is 1, and collects their groupId. A drug in two groups yields two ids, and a null
     * drug yields an empty list.
     */
    public ArrayList<String> getBookmarkGroupIds(Drug drug) {
        if (drug == null) {
            return new ArrayList<>();
        }
        ArrayList<String> list = new ArrayList<>();
        for (Map.Entry<String, ArrayList<BookmarkRecord>> bookmark : bookmarks.entrySet()) {
            for (BookmarkRecord rec : bookmark.getValue()) {
                if (rec.objectStrId.equals(drug.str_id) && rec.objectType == 1) {
                    list.add(rec.groupId);
                }
            }
        }
        return list;
    }

    public void clearRecent() {
        workerHandler.obtainMessage(WorkerMessage.ClearRecent.ordinal()).sendToTarget();
    }

    /**
     * Negative ids are ignored. A hit on atcDrugs replays both the list and the form grouping. A
     * miss asks the worker, which replies with both. This path does not wait for workerHandler.
     */
    public void loadAtcInfo(int id) {
        if (id < 0) {
            return;
        }
        if (atcDrugs.containsKey(id)) {
            cacheAtcDrugs(id, atcDrugs.get(id));
            cacheAtcDrugsByForm(id, atcDrugsByForm.get(id));
        } else {

            Log.d("DrugsList", "loadATCInfo ATCDrugs - " + id);
            workerHandler.obtainMessage(WorkerMessage.GetATCDrugs.ordinal(), id).sendToTarget();
        }
    }

    /**
     * A key present in moleculeDrugs counts as a hit for all four maps, which are replayed in the
     * worker's reply order. The name travels only with the worker request.
     */
    public void loadMoleculeDrugs(int moleculeId, String moleculeName) {
        if (moleculeId < 0) {
            return;
        }
        if (moleculeDrugs.containsKey(moleculeId)) {

            cacheMoleculeDrugs(moleculeId, moleculeDrugs.get(moleculeId));
            cacheDrugsByMolecule(moleculeId, drugsByMolecule.get(moleculeId));
            cacheDrugsByFtg(moleculeId, drugsByFtg.get(moleculeId));
            cacheDrugsByForm(moleculeId, drugsByForm.get(moleculeId));
        } else {
            Pair<Integer, String> query = new Pair<>(moleculeId, moleculeName);
            Log.d("DrugsList", "loadMoleculeDrugs - " + moleculeId);
            workerHandler.obtainMessage(WorkerMessage.GetMoleculeDrugs.ordinal(), query).sendToTarget();
        }
    }

    public void loadDrug(Integer id, String strId) {
        if (drugsById.containsKey(id)) {

            cacheDrug(drugsById.get(id));
        } else {
            // Until run() has made workerHandler, the call re-posts itself every 300 ms on the
            // main looper, so a load requested right after start() is delayed rather than lost.
            if (workerHandler == null) {
                final Integer finalId = id;
                final String finalStrId = strId;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadDrug(finalId, finalStrId);
                    }
                }, 300);
                return;
            }
            sendLoadDrug(id, strId);
        }
    }

    /**
     * Null or empty queries are ignored; anything else is stored and the full history is posted
     * back.
     */
    public void addSearchHistory(String trimmedQuery) {
        if (TextUtils.isEmpty(trimmedQuery)) {
            return;
        }
        workerHandler.obtainMessage(WorkerMessage.AddToSearchHistory.ordinal(), trimmedQuery).sendToTarget();
    }

    /**
     * Persists first, then updates memory. An existing group with the same key gets the new title
     * in place, otherwise the group is appended, and listeners get onBookmarksGroupChanged.
     * Calling it twice with one key leaves one group holding the latest title.
     */
    public void setBookmarksGroup(final String key, final String title) {
        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setBookmarksGroup(key, title);
                }
            }, 300);
            return;
        }
        final BookmarksGroup group = new BookmarksGroup();
        group.key = key;
        group.title = title;
        workerHandler.obtainMessage(WorkerMessage.SetBookmarksGroup.ordinal(), group).sendToTarget();
        boolean contains = false;
        for (BookmarksGroup g : bookmarksGroups) {
            if (g.key.equals(key)) {
                contains = true;
                g.title = group.title;
                break;
            }
        }
        if (!contains) {
            bookmarksGroups.add(group);
        }
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onBookmarksGroupChanged(key, title);
            }
        }
    }

    public void updateInstructionMap(final Map<String, String> instructionMap) {
        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateInstructionMap(instructionMap);
                }
            }, 1000);
            return;
        }
        sendUpdateInstructionMap(instructionMap);
    }

    public void addListener(DrugsListener listener) {
        listeners.add(new WeakReference<DrugsListener>(listener));
    }

    /**
     * Replaces a drug's group membership in memory before persisting it. In every group, the first
     * record for this drug (same str_id, objectType 1) is removed, then a new record goes into
     * each requested group. Example: a drug in groups a and b, set to {b, c}, ends up in b and c
     * only. A null drug or an empty str_id is logged and ignored.
     */
    public void setDrugBookmarkGroups(Drug drug, HashSet<String> groupIds) {
        if ((drug == null) || TextUtils.isEmpty(drug.str_id)) {
            Log.e("Bookmarks", "invalid Drug ");
            return;
        }
        List<BookmarkRecord> list;
        for (Map.Entry<String, ArrayList<BookmarkRecord>> entry : bookmarks.entrySet()) {
            list = entry.getValue();
            for (BookmarkRecord rec : list) {
                if (rec.objectStrId.equals(drug.str_id) && rec.objectType == 1) {
                    // Breaking right after remove is required: continuing the for-each over a list
                    // it has just changed would throw ConcurrentModificationException.
                    list.remove(rec);
                    break;
                }
            }
        }
        for (String groupId : groupIds) {
            BookmarkRecord bookmarkRecord = new BookmarkRecord();
            bookmarkRecord.number = drug.is_homeopathy ? 1 : 0;
            bookmarkRecord.objectId = drug.id;
            bookmarkRecord.objectStrId = drug.str_id;
            bookmarkRecord.objectType = 1;
            bookmarkRecord.title = drug.nameRu;
            bookmarkRecord.groupId = groupId;
            // The two checks cover both a missing key and a key mapped to null.
            if (!bookmarks.containsKey(groupId)) {
                bookmarks.put(groupId, new ArrayList<BookmarkRecord>());
            }
            if (bookmarks.get(groupId) == null) {
                bookmarks.put(groupId, new ArrayList<BookmarkRecord>());
            }
            // The record is inserted at index 0 and the list is then sorted by title.
            // Collections.sort is stable, so among equal titles the new record stays first.
            bookmarks.get(groupId).add(0, bookmarkRecord);
            Collections.sort(bookmarks.get(groupId), new Comparator<BookmarkRecord>() {
                @Override
                public int compare(BookmarkRecord record, BookmarkRecord t1) {
                    return record.title.compareTo(t1.title);
                }
            });
        }
        // Both callbacks fire because the change can create group entries in the map as well as
        // change their records.
        for (WeakReference<DrugsListener> ref : listeners) {
            if (ref != null && ref.get() != null) {
                ref.get().onBookmarksGroupsLoaded();
                ref.get().onBookmarksLoaded();
            }
        }
        // Storage is updated after listeners have already seen the new in-memory state.
        Pair<Drug, HashSet<String>> wmsg = new Pair<>(drug, groupIds);
        workerHandler.obtainMessage(WorkerMessage.SetDrugBookmarksGroups.ordinal(), wmsg).sendToTarget();
    }

    public void getInstruction(InstructionState instructionState) {
        workerHandler.obtainMessage(WorkerMessage.GetInstruction.ordinal(), instructionState).sendToTarget();
    }


    /**
     * The worker gets its own PdfFile instance built from the caller's, so later changes to the
     * caller's object do not ride along with the request.
     */
    public void cancelPdfDownload(PdfFile pdfFile) {
        PdfFile message = new PdfFile(pdfFile);
        workerHandler.obtainMessage(WorkerMessage.CancelDownloadPDF.ordinal(), message).sendToTarget();
    }

    /**
     * Null records are ignored, and records without objectStrId are logged and not stored.
     */
    public void addRecent(RecentRecord recentRecord) {
        if (recentRecord == null) {
            return;
        }
        if (TextUtils.isEmpty(recentRecord.objectStrId)) {
            Crashlytics.log("invalid RecentRecord " + recentRecord.title + " " + recentRecord.number);
            Log.e("onFtgSearchResult", "invalid RecentRecord " + recentRecord.title + " " + recentRecord.number);
            return;
        }
        workerHandler.obtainMessage(WorkerMessage.AddToRecent.ordinal(), recentRecord).sendToTarget();
    }

    /**
     * Always records the flag, and forwards it to the worker only when workerHandler exists. The
     * ThreadInicialized handler covers the earlier case.
     */
    public void setNetworkOnline(boolean networkOnline) {
        this.networkOnline = networkOnline;
        if (workerHandler != null) {
            workerHandler.obtainMessage(WorkerMessage.UpdateNetworkState.ordinal(), networkOnline).sendToTarget();
        }
    }

    /**
     * Any exception from posting is swallowed, including the NullPointerException raised while
     * workerHandler is still null, so such a request is dropped without a retry.
     */
    public void clearSearchHistory() {
        try {
            workerHandler.obtainMessage(WorkerMessage.ClearSearchHistory.ordinal()).sendToTarget();
        } catch (Exception e) {
        }
    }

    /**
     * Negative ids are ignored. A hit replays the list and both groupings in the worker's reply
     * order; a miss asks the worker for all three.
     */
    public void loadFtgInfo(int id) {
        if (id < 0) {
            return;
        }
        if (ftgDrugs.containsKey(id)) {
            cacheFtgDrugs(id, ftgDrugs.get(id));
            cacheFtgDrugsByMolecule(id, ftgDrugsByMolecule.get(id));
            cacheFtgDrugsByForm(id, ftgDrugsByForm.get(id));
        } else {
            Log.d("DrugsList", "loadFTGInfo FTGDrugs - " + id);
            workerHandler.obtainMessage(WorkerMessage.GetFTGDrugs.ordinal(), id).sendToTarget();
        }
    }

    /**
     * Removes the group's records and its entry from memory right away, then the worker deletes
     * the stored records by key. No listener is notified here.
     */
    public void deleteBookmarksGroup(String key) {
        bookmarks.remove(key);
        for (BookmarksGroup g : bookmarksGroups) {
            if (g.key.equals(key)) {
                // The loop stops right after the removal, which keeps the for-each from throwing
                // ConcurrentModificationException.
                bookmarksGroups.remove(g);
                break;
            }
        }
        workerHandler.obtainMessage(WorkerMessage.DeleteBookmarksGroup.ordinal(), key).sendToTarget();
    }

    /**
     * Besides the given listener, this also removes null and collected references. It uses the
     * iterator's own remove so the loop can continue after a removal.
     */
    public void removeListener(DrugsListener listener) {
        Iterator<WeakReference<DrugsListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<DrugsListener> ref = iterator.next();
            if (ref == null || ref.get() == null || ref.get().equals(listener)) {
                iterator.remove();
            }
        }
    }

    public void downloadPdf(PdfFile pdfFile) {
        PdfFile message = new PdfFile(pdfFile);
        workerHandler.obtainMessage(WorkerMessage.DownloadPDF.ordinal(), message).sendToTarget();
    }

    /**
     * Returns the live list, so the caller sees later changes and should not modify it.
     */
    public ArrayList<BookmarksGroup> getBookmarksGroups() {
        return bookmarksGroups;
    }

    /**
     * Search entry points with a retry re-post themselves every 300 ms until workerHandler exists.
     */
    public void doAtcSearch(final String query) {
        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doAtcSearch(query);
                }
            }, 300);
            return;
        }
        workerHandler.obtainMessage(WorkerMessage.DoATCSearch.ordinal(), query).sendToTarget();
    }

    public ArrayList<RecentRecord> getRecentRecords() {
        return recentRecords;
    }

    public void doFtgSearch(final String query) {
        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doFtgSearch(query);
                }
            }, 300);
            return;
        }
        workerHandler.obtainMessage(WorkerMessage.DoFtgSearch.ordinal(), query).sendToTarget();
    }

    /**
     * Returns a copy, so the caller may change it without affecting the repository's list.
     */
    public ArrayList<String> getSearchHistory() {
        ArrayList<String> res = new ArrayList<>();
        res.addAll(searchHistory);
        return res;
    }

    public void doHomeopathySearch(final String query) {
        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doHomeopathySearch(query);
                }
            }, 300);
            return;
        }
        workerHandler.obtainMessage(WorkerMessage.DoHomeopathySearch.ordinal(), query).sendToTarget();
    }

    /**
     * Rebuilds only when the current result has more items than allDrugs has drugs, which happens
     * once ad items were inserted. Example: 60 drugs with two ads give 62 > 60, so the list is
     * rebuilt under the present ads setting. Without ads, 60 is not less than 60 and nothing
     * happens.
     */
    public void refreshSearchResult() {
        if (searchResult != null && allDrugs.size() < searchResult.items.size()) {
            rebuildSearchResult();
        }
    }

    public void doMkb102017Search(final String query) {
        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doMkb102017Search(query);
                }
            }, 300);
            return;
        }
        workerHandler.obtainMessage(WorkerMessage.DoMkb102017Search.ordinal(), query).sendToTarget();
    }

    /**
     * Returns the live list for the group, or null for an unknown key.
     */
    public ArrayList<BookmarkRecord> getBookmarkRecords(String groupId) {
        return bookmarks.get(groupId);
    }

    public boolean isNetworkOnline() {
        return networkOnline;
    }

    /**
     * A non-empty ftgItems is replayed. An empty list counts as not loaded, so a reference book
     * with no entries is queried again on every call.
     */
    public void loadFtg() {
        if ((ftgItems != null) && (ftgItems.size() > 0)) {
            notifyFtgItemsLoaded();
            return;
        }
        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFtg();
                }
            }, 300);
            return;
        }
        Log.d("DrugsList", "loadFtg");
        workerHandler.obtainMessage(WorkerMessage.GetFtg.ordinal()).sendToTarget();
    }

    public void loadAtc(final String idx) {
        // Keyed by idx; a hit replays synchronously, and a miss waits for workerHandler, then asks
        // the worker for that node's children.
        if (atcItems.containsKey(idx)) {
            cacheAtcItems(idx, atcItems.get(idx));
            return;
        }

        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAtc(idx);
                }
            }, 300);
            return;
        }
        Log.d("DrugsList", "loadATC - " + idx);
        workerHandler.obtainMessage(WorkerMessage.GetATC.ordinal(), idx).sendToTarget();

    }

    /**
     * Nothing is cached for this list, so every call queries the worker again.
     */
    public void loadHomeopathyDrugs() {
        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadHomeopathyDrugs();
                }
            }, 300);
            return;
        }
        workerHandler.obtainMessage(WorkerMessage.GetHomeopathyDrugs.ordinal()).sendToTarget();
    }

    public void loadMkb10(final String idx) {
        // Keyed by idx like loadAtc; a hit replays synchronously through cacheMkb10Items.
        if (mkb10Items.containsKey(idx)) {

            cacheMkb10Items(idx, mkb10Items.get(idx));
            return;
        }

        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMkb10(idx);
                }
            }, 300);
            return;
        }
        Log.d("DrugsList", "doLoadMkb10 - " + idx);
        workerHandler.obtainMessage(WorkerMessage.GetMkb10.ordinal(), idx).sendToTarget();
    }

    /**
     * Empties only the id-keyed caches. ftgItems, allDrugs, searchResult, recent records,
     * bookmarks, search history and pdfFiles are kept, so loadFtg still replays its old list.
     */
    public void clearCaches() {
        drugsById.clear();
        instructionStates.clear();
        moleculeDrugs.clear();
        drugsByMolecule.clear();
        ftgDrugsByMolecule.clear();
        ftgDrugsByForm.clear();
        atcDrugsByForm.clear();
        drugsByFtg.clear();
        drugsByForm.clear();
        ftgDrugs.clear();
        atcDrugs.clear();
        mkb10Items.clear();
        atcItems.clear();
    }

    /**
     * Same 1000 ms retry before unmarkInstructionReporting runs.
     */
    public void queueReportAddingInstruction(final String sha1) {
        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    queueReportAddingInstruction(sha1);
                }
            }, 1000);
            return;
        }
        unmarkInstructionReporting(sha1);
    }

    /**
     * Same 1000 ms retry before unmarkPdfReporting runs.
     */
    public void queueReportAddingPdf(final String sha1) {
        if (workerHandler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    queueReportAddingPdf(sha1);
                }
            }, 1000);
            return;
        }
        unmarkPdfReporting(sha1);
    }

    /**
     * Marks the key in memory first, then queues the write to storage; workerHandler must already
     * be set.
     */
    public void sendReportAddingInstruction(String sha1) {
        reportingInstructions.add(sha1);
        workerHandler.obtainMessage(WorkerMessage.ReportAddingInstruction.ordinal(), sha1).sendToTarget();
    }

    public void sendReportAddingPdf(String sha1) {
        reportingPdfs.add(sha1);
        workerHandler.obtainMessage(WorkerMessage.ReportAddingPDFInstruction.ordinal(), sha1).sendToTarget();
    }

    /**
     * Unlike the other searches, this one is dropped without retry while workerHandler is null.
     */
    public void doSearch(final String query) {
        if (workerHandler != null)
            workerHandler.obtainMessage(WorkerMessage.DoSearch.ordinal(), query).sendToTarget();
    }

    /**
     * Runs once per start(). Background priority is set, native database libraries are loaded
     * before any database opens, and the bundled files are copied before the DAOs are created.
     * workerHandler exists before the initial loads, so requests posted meanwhile wait in the
     * queue until Looper.loop() starts.
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Looper.prepare();

        SQLiteDatabase.loadLibs(context);
        ensureDrugDatabase();
        instructionLoader = new PdfDownloadManager();
        instructionLoader.addListener(loaderCallback);
        drugDao = new DrugDao(context);
        instructionDao = new InstructionRepository(context);
        userDataDao = new UserDataDao(context);
        // Every request from the main thread ends up in dispatchRequest on this thread, one at a
        // time in posting order.
        workerHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatchRequest(msg);
            }
        };
        // The initial loads are posted in a fixed order with ThreadInicialized last, so by the
        // time onInitialized fires the main thread has drugs, recent records, bookmark groups,
        // bookmarks and search history.
        ArrayList<Drug> drugs = drugDao.getAllDrugs();
        mainHandler.obtainMessage(WorkerMessage.AllDrugsLoaded.ordinal(), drugs).sendToTarget();
        ArrayList<RecentRecord> records = userDataDao.getRecentRecords();
        mainHandler.obtainMessage(WorkerMessage.HistoryLoaded.ordinal(), records).sendToTarget();

        ArrayList<BookmarksGroup> bookmarksGroups = userDataDao.getBookmarksGroups();
        mainHandler.obtainMessage(WorkerMessage.BookmarksGroupsLoaded.ordinal(), bookmarksGroups).sendToTarget();
        HashMap<String, ArrayList<BookmarkRecord>> bookmarks = userDataDao.getBookmarksByGroup();
        mainHandler.obtainMessage(WorkerMessage.BookmarksLoaded.ordinal(), bookmarks).sendToTarget();
        ArrayList<String> history = userDataDao.getSearchHistory();
        mainHandler.obtainMessage(WorkerMessage.SearchHistoryLoaded.ordinal(), history).sendToTarget();
        // These two sets are assigned on the worker thread, before ThreadInicialized is posted;
        // the main thread's add and remove methods work on whichever set is current.
        reportingInstructions = userDataDao.getReportAddingInstructionKeys();
        reportingPdfs = userDataDao.getReportAddingPdfInstructionKeys();
        mainHandler.obtainMessage(WorkerMessage.ThreadInicialized.ordinal()).sendToTarget();
        Looper.loop();
    }
}
