/*
 * Exercises the drug page and its form detail end to end. startApp launches MainActivity and finds
 * the SearchStackView; openDrug pushes a drug and waits for it to load; openForm taps a form row
 * and returns the InstructionView it opens. The private helpers walk the shown view tree (all),
 * collect each view's text including text drawn through TextLayoutView fields read by reflection
 * (texts), and climb from a matched view to its list row (row), so clicks land where a person
 * would tap. Every click is followed by half a second of looper time. Network state is switched
 * through the ConnectivityManager shadow plus a connectivity broadcast.
 */
package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telrira.drugs.TestSupport.await;
import static ru.telrira.drugs.TestSupport.idle;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.view.BookmarksView;
import ru.telrira.drugs.view.BookmarksView2;
import ru.telrira.drugs.view.LoadErrorView;
import ru.telrira.drugs.view.ReferenceNoticeView;
import ru.telrira.drugs.view.SubscriptionsView;
import ru.telrira.drugs.view.TextLayoutView;
import ru.telrira.drugs.view.instruction.BookmarkView;
import ru.telrira.drugs.view.instruction.BottomNavLayout;
import ru.telrira.drugs.view.instruction.DrugFormView2;
import ru.telrira.drugs.view.instruction.InstructionView;
import ru.telrira.drugs.view.instruction.MoleculeInfoView;
import ru.telrira.drugs.view.instruction.MoleculeInfoView2;
import ru.telrira.drugs.view.instruction.MoleculeInfoView3;
import ru.telrira.drugs.view.instruction.SearchStackView;

/**
 * The drug page as the app opens it: MainActivity starts, a drug is pushed onto its SearchStackView
 * (as MainActivity does for a search hit), the page lists the forms, and a form opens its detail
 * (BookmarkView over InstructionView, the branch the app takes). Instructions come from the
 * Firestore stand-in's seed documents (stubs/data/firestore/instructions_v1), PDFs from the Storage
 * stand-in. The screen is tall so the lists lay out every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class DrugPageTest {

    /**
     * Kept for onBackPressed, its external files directory and its record of started activities.
     */
    private MainActivity activity;
    private DrugRepository repository;
    private SearchStackView stack;
    /**
     * The active NetworkInfo saved when going offline and restored when going online; it stays
     * null until setOnline(false) has run, so going online first would set no network.
     */
    private NetworkInfo network;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        repository = App.instance.get().pushManager;
        await("worker ready", () -> repository.ready);
        // Searched from the decor view, which covers the whole window.
        stack = find(activity.getWindow().getDecorView(), SearchStackView.class);
    }

    @Test
    public void drugPageListsFormsWithPriceAndInactiveBlock() {
        DrugFormView2 page = openDrug(1, "paracetamol-volgafarm");
        assertNotNull(row(page, "Парацетамол"));
        assertNotNull(row(page, "Стоимость: 25 - 60 руб."));
        // The top of the withdrawn-block header is the boundary: active forms lie above it,
        // withdrawn ones below. The top positions can be compared because the tall screen lays out
        // every row.
        int inactiveBlock = row(page, "Выведено из продажи").getTop();
        assertTrue(row(page, "таблетки 500 мг").getTop() < inactiveBlock);
        assertTrue(row(page, "суппозитории ректальные 250 мг").getTop() < inactiveBlock);
        assertTrue(row(page, "сироп 120 мг/5 мл").getTop() > inactiveBlock);

        // no price, no price row; with every form withdrawn the block heads the list
        DrugFormView2 withdrawn = openDrug(7, "spazmolin");
        // A contains-match that returns null means no shown view mentions a price at all.
        assertNull(findText(withdrawn, "Стоимость", false));
        assertTrue(row(withdrawn, "Выведено из продажи").getTop() < row(withdrawn, "таблетки 40 мг").getTop());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void formShowsTheInstructionOfItsKey() throws Exception {
        InstructionView form = openForm(openDrug(1, "paracetamol-volgafarm"), "таблетки 500 мг");
        // the sections stay folded until the user opens them
        assertNull(findText(form, "Показания к применению", true));
        click(row(form, "Инструкция по применению"));
        assertNotNull(row(form, "Показания к применению"));
        // The section text stays hidden until its own header is clicked.
        assertNull(findText(form, "Болевой синдром", false));
        click(row(form, "Показания к применению"));
        assertNotNull(findText(form, "Болевой синдром слабой и умеренной интенсивности", false));
        click(row(form, "Лекарственная форма"));
        assertNotNull(findText(form, "Таблетки 500 мг.", true));

        // the loaded instruction is logged to the Realtime Database stand-in
        Field values = FirebaseDatabase.class.getDeclaredField("values");
        values.setAccessible(true);
        Map<String, ?> stored = (Map<String, ?>) values.get(FirebaseDatabase.getInstance());
        // The path must start with the logging prefix and end with two underscores plus the drug's
        // string id.
        assertTrue(stored.keySet().stream().anyMatch(path -> path.startsWith("logs/instructions/free/release/GRLS/")
                && path.endsWith("__paracetamol-volgafarm")));
    }

    @Test
    public void instructionFailureShowsRetryWaitingOfflineAndLoadingOnline() throws Exception {
        // The current value is saved so the finally block can restore it and later requests find
        // documents again.
        String checkout = System.getProperty("drugs.checkout", ".");
        File noServer = Files.createTempDirectory("no-instructions").toFile();
        InstructionView form;
        // the Firestore stand-in reads its documents under drugs.checkout: pointed at an empty
        // directory it finds none, and the fetch fails (it keeps the documents it found, so no
        // other test opens this drug)
        System.setProperty("drugs.checkout", noServer.getPath());
        try {
            // Going offline first means the failure offers retry, and the next retry shows the
            // waiting row instead of the loading row.
            setOnline(false);
            form = openForm(openDrug(6, "drotaverin-sibfarm"), "таблетки 40 мг");
            click(row(form, "Инструкция по применению"));
            await("failure row", () -> findText(form, "Не удалось загрузить инструкцию", true) != null);
            settle();
            // After a failure the retry button is offered.
            assertEquals(View.VISIBLE, retryButton(form).getVisibility());

            // the loader holds the store's lock while it reads a document, so holding it keeps
            // the request in flight
            synchronized (FirebaseFirestore.getInstance()) {
                click(retryButton(form));
                await("waiting row", () -> findText(form, "Ожидание подключения к сети…", true) != null);
                settle();
                // While the request waits, the retry button is hidden without losing its place in
                // the layout.
                assertEquals(View.INVISIBLE, retryButton(form).getVisibility());
            }
            // Once the lock is released, the pending read completes against the empty directory
            // and fails again.
            await("failure again", () -> findText(form, "Не удалось загрузить инструкцию", true) != null);
            settle();
        } finally {
            // Restored before going online, so the next request reads the real documents.
            System.setProperty("drugs.checkout", checkout);
        }

        // Back online, a retry held under the lock shows the loading row instead of the waiting
        // row.
        setOnline(true);
        synchronized (FirebaseFirestore.getInstance()) {
            click(retryButton(form));
            await("loading row", () -> findText(form, "Загрузка инструкции…", true) != null);
        }
        // After the lock is released the sections load, and the error row must disappear.
        await("sections", () -> findText(form, "Лекарственная форма", true) != null);
        settle();
        assertNull(find(form, LoadErrorView.class));
    }

    @Test
    public void formLinksOpenSubstanceAtcFtgAndAnalogPages() {
        InstructionView form = openForm(openDrug(1, "paracetamol-volgafarm"), "таблетки 500 мг");
        click(row(form, "Парацетамол\nParacetamol"));
        // Each link pushes a page of a distinct class, and the page's tag names the linked item.
        await("substance page", () -> top() instanceof MoleculeInfoView3);
        assertEquals("molecule_paracetamol", top().getTag());

        click(row(form, "N02B Другие анальгетики и антипиретики (Other analgesics and antipyretics)"));
        await("ATC page", () -> top() instanceof MoleculeInfoView);
        assertEquals("atc_17", top().getTag());

        click(row(form, "Анальгезирующее ненаркотическое средство"));
        await("FTG page", () -> top() instanceof MoleculeInfoView2);
        assertEquals("ftg_1", top().getTag());

        click(row(form, "Жаропан"));
        // The analog opens as another drug page; the check waits until that page's drug has
        // loaded.
        await("analog page", () -> top() instanceof DrugFormView2 && ((DrugFormView2) top()).getDrug() != null);
        assertEquals("zharopan", ((DrugFormView2) top()).getDrug().str_id);
        assertNotNull(row(top(), "таблетки шипучие 500 мг"));
    }

    @Test
    public void manufacturersUnfoldUnderTheirHeaders() {
        InstructionView form = openForm(openDrug(5, "bolinorm"), "капсулы 200 мг");
        // The manufacturer text is hidden until its header is clicked. Each header unfolds only
        // its own list, and clicking a header again folds it.
        assertNull(findText(form, "ЗАО «Сибфармтех», Россия", false));
        click(row(form, "Производство"));
        assertNotNull(findText(form, "ЗАО «Сибфармтех», Россия", false));
        assertNull(findText(form, "Medica Pharma GmbH, Германия", false));
        click(row(form, "Производство субстанции"));
        assertNotNull(findText(form, "Medica Pharma GmbH, Германия", false));
        click(row(form, "Производство"));
        assertNull(findText(form, "ЗАО «Сибфармтех», Россия", false));
    }

    @Test
    public void referenceFormOpensTheNoticeSheetAndBackClosesItFirst() {
        // The paracetamol-volgafarm form has no reference mark, while zharopan's form does.
        assertNull(findText(openForm(openDrug(1, "paracetamol-volgafarm"), "таблетки 500 мг"), "Референтный", false));

        InstructionView form = openForm(openDrug(2, "zharopan"), "таблетки 500 мг");
        click(row(form, "Референтный"));
        assertNotNull(find(stack, ReferenceNoticeView.class));

        // Back closes the notice sheet first; the page keeps its form detail.
        activity.onBackPressed();
        settle();
        assertNull(find(stack, ReferenceNoticeView.class));
        assertNotNull(find(top(), BookmarkView.class));
    }

    @Test
    public void pdfDownloadsWithProgressCancelsAndShowsSaved() {
        InstructionView form = openForm(openDrug(1, "paracetamol-volgafarm"), "таблетки 500 мг");
        click(row(form, "Инструкция по применению"));
        // The file the download must create under the app's external files directory.
        File saved = new File(activity.getExternalFilesDir("files"), "e5de1df6bba2576f5f7bb605b85de3da.pdf");
        View pdfRow = row(form, "Оригинал инструкции в формате PDF - 1.26 Кб");
        // Before any download the row offers "Скачать".
        assertNotNull(findText(pdfRow, "Скачать", true));

        click(pdfRow);
        // While the download runs, the row asks to be tapped to cancel. Tapping it again cancels
        // the download and must leave no file behind.
        await("progress", () -> findText(form, "Нажмите, чтобы отменить", false) != null);
        click(row(form, "Оригинал инструкции в формате PDF - 1.26 Кб"));
        await("cancelled", () -> findText(form, "Скачать", true) != null);
        settle();
        assertFalse(saved.exists());

        click(row(form, "Оригинал инструкции в формате PDF - 1.26 Кб"));
        // A second tap downloads to the end and the file appears.
        await("saved", () -> findText(form, "Сохранено на устройстве. Открыть", true) != null);
        assertTrue(saved.exists());

        click(row(form, "Оригинал инструкции в формате PDF - 1.26 Кб"));
        // A third tap opens the file: a chooser wrapping a view intent with the PDF MIME type.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void instructionWithoutPdfCanBeReportedAndShowsTheReportWaits() {
        InstructionView form = openForm(openDrug(1, "paracetamol-volgafarm"), "суппозитории ректальные 250 мг");
        click(row(form, "Инструкция по применению"));
        assertNotNull(row(form, "Инструкция в формате PDF ожидает добавления"));
        // Reporting puts the key in reportingPdfs, switches the row to its waiting texts and
        // removes the button.
        click(row(form, "Хочу PDF раньше"));
        assertTrue(repository.reportingPdfs.contains("a94101e0d85bd4baffa27d3188fa7751d8a81a97"));
        assertNotNull(findText(form, "Ожидание PDF инструкции", true));
        assertNotNull(findText(form, "Вам придет push-уведомление о добавлении", true));
        assertNull(findText(form, "Хочу PDF раньше", true));
    }

    @Test
    public void withdrawnFormWithoutInstructionAsksForSubscriptionInsteadOfReporting() {
        InstructionView form = openForm(openDrug(7, "spazmolin"), "таблетки 40 мг");
        click(row(form, "Инструкция по применению"));
        // its PDF is there, the text split into sections is not
        assertNotNull(row(form, "Оригинал инструкции в формате PDF - 1.25 Кб"));
        assertNull(findText(form, "Лекарственная форма", true));
        assertNotNull(row(form, "Инструкция с разбивкой по разделам ожидает добавления"));
        // For this withdrawn form, the button does not queue a report; it opens the subscriptions
        // screen instead.
        click(row(form, "Хочу раньше"));
        assertFalse(repository.reportingInstructions.contains("39f3a680e63e11a912b5fc0fc3638e7528f601a9"));
        assertNotNull(find(activity.getWindow().getDecorView(), SubscriptionsView.class));
    }

    @Test
    public void bookmarkButtonSavesTheDrugIntoTickedGroupsShownInTheBookmarksTab() {
        // The groups are created before the page opens, so the sheet lists them.
        repository.setBookmarksGroup("g1", "Дома");
        repository.setBookmarksGroup("g2", "В дорогу");
        DrugFormView2 page = openDrug(4, "ibuprofen-uralmed");
        click(button(page, "Добавить в аптечку"));
        BookmarksView2 sheet = find(stack, BookmarksView2.class);
        assertNotNull(sheet);
        click(row(sheet, "Аптечка"));
        click(row(sheet, "Дома"));
        // Back both closes the sheet and saves the ticks, which may land later, hence the wait
        // below.
        activity.onBackPressed();
        HashSet<String> ticked = new HashSet<>(Arrays.asList("", "g1"));
        await("saved into the groups", () -> new HashSet<>(repository.getBookmarkGroupIds(page.getDrug())).equals(ticked));
        assertNull(find(stack, BookmarksView2.class));
        // The page swaps its add button for the remove button.
        assertNull(button(page, "Добавить в аптечку"));
        assertNotNull(button(page, "Убрать из аптечки"));

        // the tab lists it in the first-aid kit and in the group
        BottomNavLayout tabs = find(activity.getWindow().getDecorView(), BottomNavLayout.class);
        // The bookmarks tab must list the drug in the kit list and under Дома. After Дома is
        // opened, no shown view may read exactly "В дорогу".
        click(tabs.getShowBookmarksImageView());
        BookmarksView bookmarks = tabs.getBookmarksView();
        assertNotNull(row(bookmarks, "Ибупрофен"));
        click(row(bookmarks, "Дома"));
        assertNotNull(row(bookmarks, "Ибупрофен"));
        assertNull(findText(bookmarks, "В дорогу", true));

        // the drug opened again finds itself bookmarked, its groups ticked
        DrugFormView2 again = openDrug(4, "ibuprofen-uralmed");
        assertNull(button(again, "Добавить в аптечку"));
        click(button(again, "Убрать из аптечки"));
        // The reopened page's sheet starts with the same groups ticked.
        assertEquals(ticked, find(stack, BookmarksView2.class).getSelectedGroups());
    }

    @Test
    public void backClosesTheFormDetailBeforeThePage() {
        DrugFormView2 page = openDrug(1, "paracetamol-volgafarm");
        openForm(page, "таблетки 500 мг");
        // The first back closes only the form detail inside the page; the second back pops the
        // page itself.
        activity.onBackPressed();
        settle();
        assertNull(find(page, BookmarkView.class));
        assertEquals(1, stack.getInfoChildCount());

        activity.onBackPressed();
        settle();
        assertEquals(0, stack.getInfoChildCount());
    }

    private DrugFormView2 openDrug(int id, String strId) {
        // The same entry point MainActivity uses for a search hit.
        stack.pushDrug(id, strId);
        // the new page goes on top; an earlier page of the drug leaves 200 ms later
        DrugFormView2 page = (DrugFormView2) top();
        await("drug " + strId, () -> page.getDrug() != null);
        settle();
        return page;
    }

    private InstructionView openForm(DrugFormView2 page, String form) {
        // The form row opens its detail inside the page; find returns the first InstructionView
        // under the page.
        click(row(page, form));
        InstructionView detail = find(page, InstructionView.class);
        assertNotNull(detail);
        return detail;
    }

    /** The page on top of the stack. */
    private View top() {
        // Unlike the guarded version, this returns null on an empty stack, because getChildAt(-1)
        // gives null.
        ViewGroup pages = (ViewGroup) stack.getChildAt(0);
        return pages.getChildAt(pages.getChildCount() - 1);
    }

    /**
     * Asserts that the load-error row is shown before reaching for its button.
     */
    private static Button retryButton(View form) {
        LoadErrorView retryRow = find(form, LoadErrorView.class);
        assertNotNull(retryRow);
        return retryRow.getRetryButton();
    }

    /** Switches the device network as the connectivity broadcast tells the app. */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(network);
        } else {
            // Saved here so that setOnline(true) can restore it.
            network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        // The broadcast makes the app re-read connectivity; the wait ends when the repository
        // agrees with the new state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("network " + online, () -> repository.isNetworkOnline() == online);
    }

    private static void click(View view) {
        // performClick returns true only if a click listener ran, so tapping a view that does
        // nothing fails here.
        assertTrue(view.performClick());
        settle();
    }

    /** The shown image button with this description, or null. */
    private static ImageView button(View root, String description) {
        // The last match in the pre-order walk wins, which is the view drawn last.
        ImageView found = null;
        for (View v : all(root)) {
            if (v instanceof ImageView && description.contentEquals(String.valueOf(v.getContentDescription()))) {
                found = (ImageView) v;
            }
        }
        return found;
    }

    /** The list row holding the view whose own text is exactly this (a button: the button). */
    private static View row(View root, String text) {
        View view = findText(root, text, true);
        assertNotNull("no row " + text, view);
        // Climbs from the matched view until a view whose parent is a RecyclerView, and returns
        // that view as the row. Example: a TextView inside a LinearLayout inside the list returns
        // the LinearLayout. A Button match skips the loop, and a view with no list ancestor is
        // returned as is.
        for (View v = view; !(view instanceof Button) && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof RecyclerView) {
                return v;
            }
        }
        return view;
    }

    /** The last shown view (drawn on top) whose own text equals, or contains, the text. */
    private static View findText(View root, String text, boolean exact) {
        View found = null;
        for (View v : all(root)) {
            for (String t : texts(v)) {
                if (exact ? t.equals(text) : t.contains(text)) {
                    // Later matches overwrite earlier ones, so a view drawn over another one wins.
                    found = v;
                }
            }
        }
        return found;
    }

    /** Shown views under root, root first. */
    private static ArrayList<View> all(View root) {
        ArrayList<View> views = new ArrayList<>();
        // A view that isn't VISIBLE hides its whole subtree, so visible children of a hidden
        // parent are never listed.
        if (root.getVisibility() == View.VISIBLE) {
            views.add(root);
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    views.addAll(all(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return views;
    }

    /** A view's own text: a TextView's, or that of the shown text layouts a row draws itself. */
    private static ArrayList<String> texts(View v) {
        ArrayList<String> texts = new ArrayList<>();
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        // Only views that are not ViewGroups are searched. The loop walks their class chain up to
        // View and reads every declared field of a TextLayoutView type, which catches rows that
        // draw their own text.
        for (Class<?> c = v.getClass(); !(v instanceof ViewGroup) && c != View.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (TextLayoutView.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        TextLayoutView t = (TextLayoutView) f.get(v);
                        if (t != null && t.getVisibility() == View.VISIBLE && t.getLayout() != null) {
                            texts.add(t.getLayout().getText().toString());
                        }
                    } catch (IllegalAccessException e) {
                        // The field was just made accessible, so this exception is not expected;
                        // turning it into AssertionError fails the test.
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        for (View v : all(root)) {
            if (type.isInstance(v)) {
                return (T) v;
            }
        }
        return null;
    }

    /** Lets posted clicks, slides and sheets run their course (half a second of looper time). */
    private static void settle() {
        idle(500);
    }
}
