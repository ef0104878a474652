package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import ru.telrira.drugs.model.DrugForm;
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
 * DrugsListener on the main looper. The sample databases are src/main/assets/d_236.db and p_236.db
 * (made from data/*.sql).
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
    public void searchFindsDrugsAndSubstances() {
        SearchResult one = search("парацетамол");
        assertEquals(2, one.items.size());
        assertEquals(new HashSet<>(Arrays.asList("paracetamol-volgafarm", "paracetamol")), strIds(one.items));
        for (SearchItem item : one.items) {
            if (item.objectType == 2) {
                assertEquals(3, item.number);
            }
        }

        SearchResult two = search("Паралгин комби");
        assertEquals(1, two.items.size());
        assertEquals("paralgin-kombi", two.items.get(0).objectStrId);
        assertEquals(1, two.items.get(0).objectType);
        assertEquals(3, two.items.get(0).objectId);

        assertEquals(0, search("фывапролдж").items.size());

        // the full list behind the search screen holds every drug, each with its id
        assertEquals(12, repository.searchResult.items.size());
        for (SearchItem item : repository.searchResult.items) {
            assertTrue(item.objectId > 0);
        }
    }

    @Test
    public void drugDetailsCarryFormsSubstancesAnalogsManufacturers() {
        recorder.drug = null;
        repository.loadDrug(1, "paracetamol-volgafarm");
        await("drug", () -> recorder.drug != null);
        Drug drug = recorder.drug;
        assertEquals("Парацетамол", drug.nameRu);
        assertEquals(3, drug.forms.size());
        DrugForm tablets = null;
        for (DrugForm form : drug.forms) {
            if (form.composition_id == 1) {
                tablets = form;
            }
            assertNotNull(form.instruction_key);
            assertEquals(1, form.molecules.size());
            assertEquals("paracetamol", form.molecules.get(0).molecule_str_id);
            assertEquals(1, form.fsManufacturersArray.size());
        }
        // inactive forms come last
        assertFalse(drug.forms.get(2).is_active);
        assertNotNull(tablets);
        assertEquals(1, tablets.analogs.size());
        assertEquals("Жаропан", tablets.analogs.get(0).nameRu);
        assertEquals(1, tablets.atc.size());
        assertEquals("N02B", tablets.atc.get(0).id);
        assertEquals(1, tablets.ftg.size());

        recorder.drug = null;
        repository.loadDrug(5, "bolinorm");
        await("drug", () -> recorder.drug != null);
        // a manufacturer whose flag is not 1 goes to manufacturersArray
        assertEquals(1, recorder.drug.forms.get(0).manufacturersArray.size());
    }

    @Test
    public void referenceBooks() {
        repository.loadAtc("J");
        await("ATC J", () -> recorder.atcItems.containsKey("J"));
        ArrayList<RefBookItem> atc = recorder.atcItems.get("J");
        assertEquals(Arrays.asList("J01", "J05"), Arrays.asList(atc.get(0).id, atc.get(1).id));
        assertTrue(atc.get(0).hasChildren);
        assertEquals(2, atc.get(0).drugsNumber);

        repository.loadMkb10("J00-J99");
        await("MKB J", () -> recorder.mkbItems.containsKey("J00-J99"));
        assertEquals(3, recorder.mkbItems.get("J00-J99").size());

        repository.loadFtg();
        await("FTG", () -> recorder.ftgItems != null);
        assertEquals(6, recorder.ftgItems.size());

        repository.loadHomeopathyDrugs();
        await("homeopathy", () -> recorder.homeopathyDrugs != null);
        assertEquals(2, recorder.homeopathyDrugs.size());
        assertTrue(recorder.homeopathyDrugs.get(0).is_active);
    }

    @Test
    public void drugsOfAnAtcGroupAnFtgGroupAndASubstance() {
        repository.loadAtcInfo(17);
        await("ATC drugs", () -> recorder.atcDrugsByForm.containsKey(17));
        assertEquals(3, recorder.atcDrugs.get(17).size());
        LinkedHashMap<String, ArrayList<Drug>> byForm = recorder.atcDrugsByForm.get(17);
        assertEquals(2, byForm.get("таблетки 500 мг").size());

        repository.loadFtgInfo(1);
        await("FTG drugs", () -> recorder.ftgDrugsByForm.containsKey(1));
        assertEquals(4, recorder.ftgDrugs.get(1).size());
        LinkedHashMap<String, ArrayList<Drug>> byMolecules = recorder.ftgDrugsByMolecule.get(1);
        assertEquals(Arrays.asList("Ибупрофен", "Ибупрофен, Парацетамол", "Парацетамол"), new ArrayList<>(byMolecules.keySet()));
        assertEquals(2, byMolecules.get("Парацетамол").size());

        repository.loadMoleculeDrugs(1, "paracetamol");
        await("substance drugs", () -> recorder.drugsByForm.containsKey(1));
        assertEquals(3, recorder.moleculeDrugs.get(1).size());
        assertEquals(2, recorder.drugsByMolecule.get(1).size());
        assertEquals(2, recorder.drugsByFtg.get(1).size());
        assertTrue(recorder.drugsByForm.get(1).size() >= 4);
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
        assertTrue(repository.reportingInstructions.contains("k1"));
        assertTrue(repository.reportingPdfs.contains("k2"));
        await("keys stored", () -> stored.getReportAddingInstructionKeys().contains("k1") && stored.getReportAddingPdfInstructionKeys().contains("k2"));

        // once the instruction or PDF is there, the request is done
        repository.queueReportAddingInstruction("k1");
        repository.queueReportAddingPdf("k2");
        assertFalse(repository.reportingInstructions.contains("k1"));
        assertFalse(repository.reportingPdfs.contains("k2"));
        await("keys removed", () -> stored.getReportAddingInstructionKeys().isEmpty() && stored.getReportAddingPdfInstructionKeys().isEmpty());
    }

    private SearchResult search(String query) {
        recorder.search = null;
        repository.doSearch(query);
        await("search " + query, () -> recorder.search != null && query.equals(recorder.search.request));
        return recorder.search;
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

    private static HashSet<String> strIds(ArrayList<SearchItem> items) {
        HashSet<String> ids = new HashSet<>();
        for (SearchItem item : items) {
            ids.add(item.objectStrId);
        }
        return ids;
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
        SearchResult search;
        Drug drug;
        boolean recentLoaded;
        ArrayList<RefBookItem> ftgItems;
        ArrayList<Drug> homeopathyDrugs;
        HashMap<String, ArrayList<RefBookItem>> atcItems = new HashMap<>();
        HashMap<String, ArrayList<RefBookItem>> mkbItems = new HashMap<>();
        HashMap<Integer, ArrayList<Drug>> atcDrugs = new HashMap<>();
        HashMap<Integer, ArrayList<Drug>> ftgDrugs = new HashMap<>();
        HashMap<Integer, ArrayList<Drug>> moleculeDrugs = new HashMap<>();
        HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> atcDrugsByForm = new HashMap<>();
        HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> ftgDrugsByMolecule = new HashMap<>();
        HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> ftgDrugsByForm = new HashMap<>();
        HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> drugsByMolecule = new HashMap<>();
        HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> drugsByFtg = new HashMap<>();
        HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> drugsByForm = new HashMap<>();

        public void onRecentLoaded() { recentLoaded = true; }
        public void onBookmarksLoaded() { }
        public void onSearchHistoryLoaded() { }
        public void onBookmarksGroupsLoaded() { }
        public void onInitialized() { }
        public void onSearchResult(SearchResult result) { search = result; }
        public void onHomeopathySearchResult(SearchResult result) { }
        public void onFtgSearchResult(RefItemsSearchResult result) { }
        public void onMkb102017SearchResult(RefItemsSearchResult result) { }
        public void onDrugInfo(Drug drug) { this.drug = drug; }
        public void onMoleculeDrugs(int aid, ArrayList<Drug> adrugs) { moleculeDrugs.put(aid, adrugs); }
        public void onDrugsByMolecule(int aid, LinkedHashMap<String, ArrayList<Drug>> adrugs) { drugsByMolecule.put(aid, adrugs); }
        public void onDrugsByFtg(int aid, LinkedHashMap<String, ArrayList<Drug>> adrugs) { drugsByFtg.put(aid, adrugs); }
        public void onDrugsByForm(int aid, LinkedHashMap<String, ArrayList<Drug>> adrugs) { drugsByForm.put(aid, adrugs); }
        public void onFtgDrugs(int aid, ArrayList<Drug> adrugs) { ftgDrugs.put(aid, adrugs); }
        public void onAtcDrugs(int aid, ArrayList<Drug> adrugs) { atcDrugs.put(aid, adrugs); }
        public void onMkb10Items(String idx, ArrayList<RefBookItem> aitems) { mkbItems.put(idx, aitems); }
        public void onFtgItems(ArrayList<RefBookItem> aitems) { ftgItems = aitems; }
        public void onAtcItems(String idx, ArrayList<RefBookItem> aitems) { atcItems.put(idx, aitems); }
        public void onHomeopathyDrugs(ArrayList<Drug> ahomeopathy_drugs) { homeopathyDrugs = ahomeopathy_drugs; }
        public void onAtcSearchResult(RefItemsSearchResult result) { }
        public void onInstructionChanged(InstructionState instructionState) { }
        public void onFtgDrugsByMolecule(int ftgId, LinkedHashMap<String, ArrayList<Drug>> map) { ftgDrugsByMolecule.put(ftgId, map); }
        public void onFtgDrugsByForm(int ftgId, LinkedHashMap<String, ArrayList<Drug>> map) { ftgDrugsByForm.put(ftgId, map); }
        public void onAtcDrugsByForm(int aid, LinkedHashMap<String, ArrayList<Drug>> map) { atcDrugsByForm.put(aid, map); }
        public void onBookmarksGroupChanged(String key, String value) { }
        public void onSearchResultUpdated() { }
        public void onPdfDownloadProgress(PdfFile pdfFile) { }
        public void onPdfDownloadFailed(PdfFile pdfFile) { }
        public void onPdfDownloadSuccess(PdfFile pdfFile) { }
    }
}
