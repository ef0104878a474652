/*
 * Gives the Robolectric tests their shared mechanics: waiting for results while the paused main
 * looper is driven by hand, finding views by type or by visible text, clicking, and building
 * fixtures. A test usually acts, then either calls idle to run the main looper's due work or calls
 * await to poll a condition, advancing the looper and sleeping so the worker thread can answer. It
 * then finds views through findAll, textOf and the text searches built on them, and taps them.
 * textOf reads text both from platform TextViews and from the app's hand-drawn rows, so one search
 * covers both. Recorder is registered as a DrugRepository listener and keeps the few answers the
 * tests wait on.
 */
package ru.telrira.drugs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.view.HistoryInstructionView;
import ru.telrira.drugs.view.SelectableItemView;
import ru.telrira.drugs.view.TextLayoutView;

/** Helpers the test classes share: waiting on the main looper, searching the view tree, tapping. */
final class TestSupport {

    /** Runs the main looper until the condition holds; the worker thread answers meanwhile. */
    static void await(String what, BooleanSupplier condition) {
        // The deadline is 20 s of wall-clock time. The condition is tested before any idling, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            // Each round moves the looper clock 10 ms and sleeps at least 5 ms of real time. So 20
            // s allows at most 4000 rounds, and the looper clock moves at most 40 s.
            idle(10);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // fail throws AssertionError, so an interrupt ends the wait as a test failure.
                fail("interrupted");
            }
        }
    }

    /** Lets the main looper's clock run on, so posted and delayed work and animations finish. */
    static void idle(long millis) {
        // ShadowLooper.idleFor advances the paused main looper's clock by the duration and runs
        // the tasks due by then; with 0 it runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the view, or the nearest ancestor that takes clicks. */
    static void tap(View view) {
        assertNotNull("nothing to tap", view);
        View v = view;
        // Climbs through the parents until one has a click listener. The assertion fails when the
        // next parent is not a View, as at the top of the tree.
        while (!v.hasOnClickListeners()) {
            assertTrue("no click listener above " + view, v.getParent() instanceof View);
            v = (View) v.getParent();
        }
        v.performClick();
        // Runs whatever the click posted to the main looper.
        idle(0);
    }

    /** The first view of this type under root (root included), or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // Builds the whole list before taking its head. The order is depth-first, with each view
        // before its children and the children in index order.
        List<T> found = findAll(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Text of a label; the rows drawn by hand (history, bookmark groups) hold theirs in a field. */
    static String textOf(View view) {
        // EditText is a TextView, so it is tested first: editable fields never count as labels,
        // whatever they contain.
        if (view instanceof EditText) {
            return null;
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // The row's title view takes its place, and only the checks below apply to that title.
        if (view instanceof HistoryInstructionView) {
            view = ((HistoryInstructionView) view).getTitleView();
        }
        // A TextLayoutView whose layout is still null gives null.
        if (view instanceof TextLayoutView && ((TextLayoutView) view).getLayout() != null) {
            return ((TextLayoutView) view).getLayout().getText().toString();
        }
        if (view instanceof SelectableItemView) {
            try {
                // Reads the field named text declared on SelectableItemView itself, which works
                // for subclasses too. A missing field turns into an AssertionError, and a value
                // that is not a String fails the cast.
                Field field = SelectableItemView.class.getDeclaredField("text");
                field.setAccessible(true);
                return (String) field.get(view);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** A label with this text, shown or not. */
    static TextView label(View root, String text) {
        // Searches TextViews only, hidden ones included, so the hand-drawn rows are never
        // returned. text must not be null, since equals is called on it.
        for (TextView view : findAll(root, TextView.class)) {
            if (text.equals(textOf(view))) {
                return view;
            }
        }
        return null;
    }

    /**
     * Checks every view, hand-drawn rows included, but keeps only those shown, that is, visible
     * with every ancestor visible and attached. The result comes in findAll's order.
     */
    static List<View> withTexts(View root, String text) {
        List<View> found = new ArrayList<>();
        for (View view : findAll(root, View.class)) {
            if (view.isShown() && text.equals(textOf(view))) {
                found.add(view);
            }
        }
        return found;
    }

    /** The first shown view with exactly this text, or null. */
    static View withText(View root, String text) {
        List<View> found = withTexts(root, text);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Fills a RecentRecord field by field; no value is checked or converted.
     */
    static RecentRecord recent(int id, String strId, String title, int type, int number) {
        RecentRecord record = new RecentRecord();
        record.objectId = id;
        record.objectStrId = strId;
        record.title = title;
        record.objectType = type;
        record.number = number;
        return record;
    }

    /** A DrugsListener that keeps the answers the tests wait for. */
    static class Recorder implements DrugRepository.DrugsListener {
        /**
         * Gains each reported percentage in order and is never cleared, so within a test it spans
         * every download started.
         */
        final ArrayList<Integer> progress = new ArrayList<>();
        /**
         * Each keeps only the last file of its outcome and is never reset, so a later download
         * leaves an earlier value in place.
         */
        PdfFile downloaded, failed;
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
        public void onPdfDownloadProgress(PdfFile pdfFile) { progress.add(pdfFile.progress); }
        public void onPdfDownloadFailed(PdfFile pdfFile) { failed = pdfFile; }
        public void onPdfDownloadSuccess(PdfFile pdfFile) { downloaded = pdfFile; }
    }
}
