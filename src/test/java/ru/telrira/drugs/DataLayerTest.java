/*
 * Checks the data layer through the process-wide DrugRepository, App's pushManager. Each request
 * is verified twice: once in the repository's in-memory lists, and once through a fresh
 * UserDataDao that reads the stored database. Storing happens asynchronously, so every check
 * against the database waits with await instead of asserting at once. The Recorder registered as a
 * listener exposes callbacks, such as recentLoaded or a loaded drug, that tests reset and then
 * wait on.
 */
package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.telrira.drugs.TestSupport.await;
import static ru.telrira.drugs.TestSupport.recent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.telrira.drugs.history.UserDataDao;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.support.DrugRepository;

/**
 * The data layer as App starts it: requests go to App's pushManager and the answers come back to a
 * DrugsListener on the main looper; what the user keeps (recent, history, bookmarks, report
 * requests) is read back from its database. The pages built on the drug database are tested
 * through the screens (DrugPageTest, ReferenceBooksTest, MainTabsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The shared instance from App, so state left by other tests in this process can be present.
     */
    private DrugRepository repository;
    /**
     * Collects listener callbacks; tests clear a field before a request and then wait for it to be
     * set again.
     */
    private final TestSupport.Recorder recorder = new TestSupport.Recorder();

    @Before
    public void startRepository() {
        repository = App.instance.get().pushManager;
        // Registered before waiting for ready, so no answer from the worker is missed.
        repository.addListener(recorder);
        await("worker ready", () -> repository.ready);
    }

    @Test
    public void searchScreenListsEveryDrugWithItsId() {
        // The full search list is expected to hold 12 items once the worker has loaded it.
        await("full list", () -> repository.searchResult.items.size() == 12);
        for (SearchItem item : repository.searchResult.items) {
            // Every item needs a positive numeric id to be openable.
            assertTrue(item.objectId > 0);
        }
    }

    @Test
    public void recentAndSearchHistoryAddAndClear() {
        // Two records that differ in their string id.
        repository.addRecent(recent(1, "paracetamol-volgafarm", "Парацетамол", 1, 0));
        repository.addRecent(recent(1, "paracetamol", "Парацетамол", 2, 0));
        await("recent", () -> repository.getRecentRecords().size() == 2);
        // the same object again moves to the top instead of standing twice
        repository.addRecent(recent(1, "paracetamol-volgafarm", "Парацетамол", 1, 0));
        // Adding volgafarm again must not grow the list; the stored order read below shows it
        // moved to the front.
        await("recent again", () -> repository.getRecentRecords().get(0).objectType == 1);
        assertEquals(2, repository.getRecentRecords().size());
        UserDataDao stored = new UserDataDao(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("paracetamol-volgafarm", "paracetamol"),
                Arrays.asList(stored.getRecentRecords().get(0).objectStrId, stored.getRecentRecords().get(1).objectStrId));

        // Reset so the wait below sees the callback caused by this clear and not an earlier load.
        recorder.recentLoaded = false;
        repository.clearRecent();
        await("recent cleared", () -> recorder.recentLoaded);
        assertTrue(repository.getRecentRecords().isEmpty());
        assertTrue(stored.getRecentRecords().isEmpty());

        repository.addSearchHistory("аспирин");
        repository.addSearchHistory("ибупрофен");
        // The repeated query moves to the front: the result is [аспирин, ибупрофен], not three
        // entries.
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
        // The in-memory group list changes at once (asserted on the next line), while the database
        // catches up later.
        repository.setBookmarksGroup("g1", "Дома");
        repository.setBookmarksGroup("g2", "В дорогу");
        assertEquals(2, repository.getBookmarksGroups().size());
        await("groups stored", () -> stored.getBookmarksGroups().size() == 2);

        // The same key renames the group instead of adding a third one.
        repository.setBookmarksGroup("g1", "Аптечка");
        assertEquals("Аптечка", repository.getBookmarksGroups().get(0).title);
        await("group renamed", () -> "Аптечка".equals(title(stored.getBookmarksGroups(), "g1")));
        assertEquals(2, stored.getBookmarksGroups().size());

        // Cleared so the wait ends only when this load answers.
        recorder.drug = null;
        repository.loadDrug(2, "zharopan");
        await("drug", () -> recorder.drug != null);
        Drug drug = recorder.drug;
        // A drug in two groups gives two entries in the stored map of bookmarks by group.
        repository.setDrugBookmarkGroups(drug, new HashSet<>(Arrays.asList("g1", "g2")));
        assertEquals(new HashSet<>(Arrays.asList("g1", "g2")), new HashSet<>(repository.getBookmarkGroupIds(drug)));
        await("bookmarks stored", () -> stored.getBookmarksByGroup().size() == 2);
        // The stored record carries the drug's string id and numeric id as they were loaded.
        BookmarkRecord record = stored.getBookmarksByGroup().get("g2").get(0);
        assertEquals("zharopan", record.objectStrId);
        assertEquals(2, record.objectId);

        // The new set replaces the old one, so g1 loses the drug.
        repository.setDrugBookmarkGroups(drug, new HashSet<>(Arrays.asList("g2")));
        assertEquals(Arrays.asList("g2"), repository.getBookmarkGroupIds(drug));
        await("bookmarks re-stored", () -> stored.getBookmarksByGroup().size() == 1);

        // Deleting g2 also removes the drug from it. Because g1 no longer held the drug, the
        // stored map of bookmarks by group ends up empty.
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
        // Both send calls store their key, each in its own list.
        await("keys stored", () -> stored.getReportAddingInstructionKeys().contains("k1") && stored.getReportAddingPdfInstructionKeys().contains("k2"));

        // once the instruction or PDF is there, the request is done
        repository.queueReportAddingInstruction("k1");
        repository.queueReportAddingPdf("k2");
        await("keys removed", () -> stored.getReportAddingInstructionKeys().isEmpty() && stored.getReportAddingPdfInstructionKeys().isEmpty());
    }

    /**
     * Linear scan for the group with this key; returns null when none matches, which the deletion
     * check relies on.
     */
    private static String title(ArrayList<BookmarksGroup> groups, String key) {
        for (BookmarksGroup group : groups) {
            if (group.key.equals(key)) {
                return group.title;
            }
        }
        return null;
    }
}
