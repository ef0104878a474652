package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.telrira.drugs.history.UserDataDao;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.support.DrugRepository;

/**
 * The data layer as App starts it: requests go to App's pushManager and the answers come back to a
 * DrugsListener on the main looper; what the user keeps (recent, history, bookmarks, report
 * requests) is read back from its database. The pages built on the drug database are tested
 * through the screens (DrugPageTest, ReferenceBooksTest, MainTabsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private DrugRepository repository;
    private final Recorder recorder = new Recorder();

    @Before
    public void startRepository() {
        repository = App.instance.get().pushManager;
        repository.addListener(recorder);
        await("worker ready", () -> repository.ready);
    }

    @Test
    public void searchScreenListsEveryDrugWithItsId() {
        await("full list", () -> repository.searchResult.items.size() == 12);
        for (SearchItem item : repository.searchResult.items) {
            assertTrue(item.objectId > 0);
        }
    }

    @Test
    public void recentAndSearchHistoryAddAndClear() {
        repository.addRecent(recent(1, "paracetamol-volgafarm", "Парацетамол", 1));
        repository.addRecent(recent(1, "paracetamol", "Парацетамол", 2));
        await("recent", () -> repository.getRecentRecords().size() == 2);
        // the same object again moves to the top instead of standing twice
        repository.addRecent(recent(1, "paracetamol-volgafarm", "Парацетамол", 1));
        await("recent again", () -> repository.getRecentRecords().get(0).objectType == 1);
        assertEquals(2, repository.getRecentRecords().size());
        UserDataDao stored = new UserDataDao(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("paracetamol-volgafarm", "paracetamol"),
                Arrays.asList(stored.getRecentRecords().get(0).objectStrId, stored.getRecentRecords().get(1).objectStrId));

        recorder.recentLoaded = false;
        repository.clearRecent();
        await("recent cleared", () -> recorder.recentLoaded);
        assertTrue(repository.getRecentRecords().isEmpty());
        assertTrue(stored.getRecentRecords().isEmpty());

        repository.addSearchHistory("аспирин");
        repository.addSearchHistory("ибупрофен");
        repository.addSearchHistory("аспирин");
        await("search history", () -> repository.getSearchHistory().size() == 2 && repository.getSearchHistory().get(0).equals("аспирин"));
        assertEquals(Arrays.asList("аспирин", "ибупрофен"), stored.getSearchHistory());

        repository.clearSearchHistory();
        await("search history cleared", () -> repository.getSearchHistory().isEmpty());
        assertTrue(stored.getSearchHistory().isEmpty());
    }

    @Test
    public void bookmarkGroupsAndADrugsGroups() {
        UserDataDao stored = new UserDataDao(RuntimeEnvironment.getApplication());
        repository.setBookmarksGroup("g1", "Дома");
        repository.setBookmarksGroup("g2", "В дорогу");
        assertEquals(2, repository.getBookmarksGroups().size());
        await("groups stored", () -> stored.getBookmarksGroups().size() == 2);

        repository.setBookmarksGroup("g1", "Аптечка");
        assertEquals("Аптечка", repository.getBookmarksGroups().get(0).title);
        await("group renamed", () -> "Аптечка".equals(title(stored.getBookmarksGroups(), "g1")));
        assertEquals(2, stored.getBookmarksGroups().size());

        recorder.drug = null;
        repository.loadDrug(2, "zharopan");
        await("drug", () -> recorder.drug != null);
        Drug drug = recorder.drug;
        repository.setDrugBookmarkGroups(drug, new HashSet<>(Arrays.asList("g1", "g2")));
        assertEquals(new HashSet<>(Arrays.asList("g1", "g2")), new HashSet<>(repository.getBookmarkGroupIds(drug)));
        await("bookmarks stored", () -> stored.getBookmarksByGroup().size() == 2);
        BookmarkRecord record = stored.getBookmarksByGroup().get("g2").get(0);
        assertEquals("zharopan", record.objectStrId);
        assertEquals(2, record.objectId);

        repository.setDrugBookmarkGroups(drug, new HashSet<>(Arrays.asList("g2")));
        assertEquals(Arrays.asList("g2"), repository.getBookmarkGroupIds(drug));
        await("bookmarks re-stored", () -> stored.getBookmarksByGroup().size() == 1);

        repository.deleteBookmarksGroup("g2");
        assertEquals(1, repository.getBookmarksGroups().size());
        assertTrue(repository.getBookmarkGroupIds(drug).isEmpty());
        await("group deleted", () -> stored.getBookmarksGroups().size() == 1);
        assertTrue(stored.getBookmarksByGroup().isEmpty());
        assertNull(title(stored.getBookmarksGroups(), "g2"));
    }

    @Test
    public void reportKeysQueuedAndRemoved() {
        UserDataDao stored = new UserDataDao(RuntimeEnvironment.getApplication());
        repository.sendReportAddingInstruction("k1");
        repository.sendReportAddingPdf("k2");
        await("keys stored", () -> stored.getReportAddingInstructionKeys().contains("k1") && stored.getReportAddingPdfInstructionKeys().contains("k2"));

        // once the instruction or PDF is there, the request is done
        repository.queueReportAddingInstruction("k1");
        repository.queueReportAddingPdf("k2");
        await("keys removed", () -> stored.getReportAddingInstructionKeys().isEmpty() && stored.getReportAddingPdfInstructionKeys().isEmpty());
    }

    private static RecentRecord recent(int id, String strId, String title, int type) {
        RecentRecord record = new RecentRecord();
        record.objectId = id;
        record.objectStrId = strId;
        record.title = title;
        record.objectType = type;
        return record;
    }

    private static String title(ArrayList<BookmarksGroup> groups, String key) {
        for (BookmarksGroup group : groups) {
            if (group.key.equals(key)) {
                return group.title;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; the worker thread answers meanwhile. */
    private static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    private static class Recorder implements DrugRepository.DrugsListener {
        Drug drug;
        boolean recentLoaded;

        public void onRecentLoaded() { recentLoaded = true; }
        public void onBookmarksLoaded() { }
        public void onSearchHistoryLoaded() { }
        public void onBookmarksGroupsLoaded() { }
        public void onInitialized() { }
        public void onSearchResult(SearchResult result) { }
        public void onHomeopathySearchResult(SearchResult result) { }
        public void onFtgSearchResult(RefItemsSearchResult result) { }
        public void onMkb102017SearchResult(RefItemsSearchResult result) { }
        public void onDrugInfo(Drug drug) { this.drug = drug; }
        public void onMoleculeDrugs(int aid, ArrayList<Drug> adrugs) { }
        public void onDrugsByMolecule(int aid, LinkedHashMap<String, ArrayList<Drug>> adrugs) { }
        public void onDrugsByFtg(int aid, LinkedHashMap<String, ArrayList<Drug>> adrugs) { }
        public void onDrugsByForm(int aid, LinkedHashMap<String, ArrayList<Drug>> adrugs) { }
        public void onFtgDrugs(int aid, ArrayList<Drug> adrugs) { }
        public void onAtcDrugs(int aid, ArrayList<Drug> adrugs) { }
        public void onMkb10Items(String idx, ArrayList<RefBookItem> aitems) { }
        public void onFtgItems(ArrayList<RefBookItem> aitems) { }
        public void onAtcItems(String idx, ArrayList<RefBookItem> aitems) { }
        public void onHomeopathyDrugs(ArrayList<Drug> ahomeopathy_drugs) { }
        public void onAtcSearchResult(RefItemsSearchResult result) { }
        public void onInstructionChanged(InstructionState instructionState) { }
        public void onFtgDrugsByMolecule(int ftgId, LinkedHashMap<String, ArrayList<Drug>> map) { }
        public void onFtgDrugsByForm(int ftgId, LinkedHashMap<String, ArrayList<Drug>> map) { }
        public void onAtcDrugsByForm(int aid, LinkedHashMap<String, ArrayList<Drug>> map) { }
        public void onBookmarksGroupChanged(String key, String value) { }
        public void onSearchResultUpdated() { }
        public void onPdfDownloadProgress(PdfFile pdfFile) { }
        public void onPdfDownloadFailed(PdfFile pdfFile) { }
        public void onPdfDownloadSuccess(PdfFile pdfFile) { }
    }
}
