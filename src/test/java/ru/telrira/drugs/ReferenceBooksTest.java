/*
 * Opens each reference book from the reference tab's menu and walks its levels, searches and group
 * pages under Robolectric. Each opened level is a page pushed as a child of `pages`, the first
 * child of the SearchStackView; the last child is the page on top, and it is checked by its class
 * and its tag. Navigation goes forward by clicking rows that rows() collects from the top page's
 * RecyclerView, and back by clicking the toolbar arrow, with settle() waiting after each step for
 * the delayed pushes, removals and slides. Search tests type into the top page's field and wait
 * for the number of rows; clearBeforeTheReply also checks that a reply arriving after the field
 * was emptied does not fill the list.
 */
package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.telrira.drugs.TestSupport.await;
import static ru.telrira.drugs.TestSupport.find;
import static ru.telrira.drugs.TestSupport.idle;
import static ru.telrira.drugs.TestSupport.label;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.view.ATCSearchView;
import ru.telrira.drugs.view.FtgSearchView;
import ru.telrira.drugs.view.HomeopathySearchView;
import ru.telrira.drugs.view.InstructionsHeader;
import ru.telrira.drugs.view.Mkb102017SearchView;
import ru.telrira.drugs.view.ReferenceMenuView;
import ru.telrira.drugs.view.SubscriptionsView;
import ru.telrira.drugs.view.instruction.AtcDrugsView;
import ru.telrira.drugs.view.instruction.DrugFormView2;
import ru.telrira.drugs.view.instruction.DrugListView;
import ru.telrira.drugs.view.instruction.DrugListView2;
import ru.telrira.drugs.view.instruction.GroupedDrugList;
import ru.telrira.drugs.view.instruction.MoleculeDrugsView;
import ru.telrira.drugs.view.instruction.MoleculeInfoView;
import ru.telrira.drugs.view.instruction.MoleculeInfoView2;
import ru.telrira.drugs.view.instruction.MoleculeInfoView3;
import ru.telrira.drugs.view.instruction.RefBookListView;
import ru.telrira.drugs.view.instruction.RefBookView;
import ru.telrira.drugs.view.instruction.RefBooksLayout;
import ru.telrira.drugs.view.instruction.SearchStackView;

/**
 * The reference books, their searches and the group and substance pages, as MainActivity opens them:
 * from the reference tab's menu into its SearchStackView. The sample data is src/main/assets/d_236.db
 * (data/*.sql); the billing stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceBooksTest {

    private MainActivity activity;
    private SearchStackView stack;
    /**
     * Holds the pushed pages in order; it is empty while no book is open, which back-to-root
     * checks test with getChildCount.
     */
    private ViewGroup pages;

    @Before
    public void startApp() {
        DrugRepository repository = App.instance.get().pushManager;
        // The activity is built before waiting for the worker, so the waiting happens with the app
        // already started.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("worker ready", () -> repository.ready);
        // The stack is found from the decor view because it lies inside the reference tab rather
        // than at a known position.
        stack = find(activity.getWindow().getDecorView(), SearchStackView.class);
        pages = (ViewGroup) stack.getChildAt(0);
    }

    @Test
    public void mkb10OpensAtRootStepsDownAndBack() {
        openBook("МКБ-10");
        // The root level of this book carries a tag that ends in an underscore with no code after
        // it.
        assertTop(RefBooksLayout.class, "mkb10_");
        List<View> roots = awaitRows(4);

        // The second root row leads to the level tagged J00-J99.
        roots.get(1).performClick();
        settle();
        assertTop(RefBooksLayout.class, "mkb10_J00-J99");
        List<View> leaves = awaitRows(3);

        // a leaf opens nothing
        leaves.get(0).performClick();
        settle();
        // The page count stays at two (root and J00-J99), so the leaf pushed no page.
        assertEquals(2, pages.getChildCount());

        back();
        assertTop(RefBooksLayout.class, "mkb10_");
        // After going back, the root still lists its four rows.
        assertEquals(4, rows(top()).size());
        back();
        assertEquals(0, pages.getChildCount());
    }

    @Test
    public void atcOpensAtRootStepsDownToAGroupAndBack() {
        openBook("АТХ");
        assertTop(RefBookView.class, "atc_");
        // The fifth root row opens the N level.
        awaitRows(5).get(4).performClick();
        settle();
        assertTop(RefBookView.class, "atc_N");
        awaitRows(1).get(0).performClick();
        settle();
        assertTop(RefBookView.class, "atc_N02");

        // N02B has no children but drugs: it opens its group page
        awaitRows(1).get(0).performClick();
        settle();
        // A group with drugs and no sublevels opens a MoleculeInfoView instead of another
        // RefBookView.
        assertTop(MoleculeInfoView.class, "atc_17");

        back();
        assertTop(RefBookView.class, "atc_N02");
        // Two more steps back pass through the N level on the way to the root.
        back();
        back();
        assertTop(RefBookView.class, "atc_");
        assertEquals(5, rows(top()).size());
        back();
        assertEquals(0, pages.getChildCount());
    }

    @Test
    public void ftgOpensAtItsListAndAGroupAndBack() {
        openBook("ФТГ");
        assertTop(RefBookListView.class, "ftg_view");
        // The first of the six FTG rows opens its group page.
        awaitRows(6).get(0).performClick();
        settle();
        assertTop(MoleculeInfoView2.class, "ftg_1");
        back();
        assertTop(RefBookListView.class, "ftg_view");
        back();
        assertEquals(0, pages.getChildCount());
    }

    @Test
    public void homeopathyListsItsDrugsAndARowOpensTheDrugPage() {
        openBook("Гомеопатия");
        assertTop(DrugListView2.class, "homeopathy");
        awaitRows(2).get(0).performClick();
        settle();
        assertTop(DrugFormView2.class, "drug_gomeogripp");
        back();
        assertTop(DrugListView2.class, "homeopathy");
    }

    @Test
    public void atcSearchFindsGroupsAndOpensALevelOrAGroupPage() {
        openBook("АТХ");
        openSearch(ATCSearchView.class, "atc_search");

        type("анальгетики");
        // Each search is run three times: a query that matches, a nonsense query that must empty
        // the list, and the same query again after the stale-reply check.
        awaitRows(2);
        type("фывапролдж");
        awaitRows(0);
        clearBeforeTheReply("анальгетики");
        type("анальгетики");
        List<View> found = awaitRows(2);

        // The first result is a level and opens a RefBookView; the second, clicked after going
        // back, is a group and opens its page.
        found.get(0).performClick();
        settle();
        assertTop(RefBookView.class, "atc_N02");
        back();
        // Going back returns to the search page, which still lists the earlier results.
        rows(top()).get(1).performClick();
        settle();
        assertTop(MoleculeInfoView.class, "atc_17");
    }

    @Test
    public void mkb10SearchFindsEntriesAndOpensALevel() {
        openBook("МКБ-10");
        openSearch(Mkb102017SearchView.class, "mkb10_search");

        type("дыхания");
        awaitRows(1);
        type("фывапролдж");
        awaitRows(0);
        clearBeforeTheReply("дыхания");
        type("дыхания");
        awaitRows(1).get(0).performClick();
        settle();
        assertTop(RefBooksLayout.class, "mkb10_J00-J99");
        awaitRows(3);
    }

    @Test
    public void ftgSearchFindsGroupsAndOpensAGroupPage() {
        openBook("ФТГ");
        openSearch(FtgSearchView.class, "ftg_search");

        type("нпвп");
        awaitRows(1);
        type("фывапролдж");
        awaitRows(0);
        clearBeforeTheReply("нпвп");
        type("нпвп");
        awaitRows(1).get(0).performClick();
        settle();
        assertTop(MoleculeInfoView2.class, "ftg_2");
    }

    @Test
    public void homeopathySearchListsHomeopathicDrugsAndOpensADrug() {
        openBook("Гомеопатия");
        openSearch(HomeopathySearchView.class, "homeopathy_search");

        // homeopathic drugs only: the substance Аконит is left out
        type("аконит");
        awaitRows(1);
        type("фывапролдж");
        awaitRows(0);
        clearBeforeTheReply("аконит");
        type("аконит");
        // Rows in this search are built from item_view, so click() uses their clickable part.
        click(awaitRows(1).get(0));
        settle();
        assertTop(DrugFormView2.class, "drug_akonit-gomeofarm");
    }

    @Test
    public void atcGroupCountsItsDrugsLockedAndGroupsThemByForm() {
        openBook("АТХ");
        awaitRows(5).get(4).performClick();
        settle();
        awaitRows(1).get(0).performClick();
        settle();
        awaitRows(1).get(0).performClick();
        settle();
        View page = top();
        // Three clicks from the root lead to the same group page as in the ATC walk above.
        assertTrue(page instanceof MoleculeInfoView);

        // unpaid: the count shows, the rows stay locked under the access overlay
        AtcDrugsView all = find(page, AtcDrugsView.class);
        awaitText(all, "В группе 3 препаратов.\nДоступно по подписке.");
        // Without a purchase the list shows only the count text and no drug rows.
        assertEquals(0, rows(all).size());

        // Tab 1 groups the same drugs by form; their headers are listed in adapter order.
        GroupedDrugList byForm = (GroupedDrugList) showTab(page, 1);
        assertEquals(Arrays.asList("капсулы 325 мг + 200 мг", "сироп 120 мг/5 мл", "суппозитории ректальные 250 мг",
                "таблетки 325 мг + 200 мг", "таблетки 500 мг", "таблетки шипучие 500 мг"), headers(byForm));

        // the access button leads to the subscription terms
        showTab(page, 0);
        label(all, "Условия доступа").performClick();
        settle();
        assertNotNull(find(activity.getWindow().getDecorView(), SubscriptionsView.class));
    }

    @Test
    public void ftgGroupCountsItsDrugsLockedAndGroupsThemBySubstanceAndForm() {
        openBook("ФТГ");
        awaitRows(6).get(0).performClick();
        settle();
        View page = top();
        assertTrue(page instanceof MoleculeInfoView2);

        DrugListView all = find(page, DrugListView.class);
        awaitText(all, "В группе 4 препаратов.\nДоступно по подписке.");
        // As on the ATC page, the rows stay hidden and only the count shows.
        assertEquals(0, rows(all).size());

        GroupedDrugList bySubstance = (GroupedDrugList) showTab(page, 1);
        assertEquals(Arrays.asList("Ибупрофен", "Ибупрофен, Парацетамол", "Парацетамол"), headers(bySubstance));
        GroupedDrugList byForm = (GroupedDrugList) showTab(page, 2);
        // The form tab must have at least one header for assertLockedOnTap to tap.
        assertFalse(headers(byForm).isEmpty());

        // the dialog of a locked group leads to the subscription terms
        assertLockedOnTap(byForm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNotNull(find(activity.getWindow().getDecorView(), SubscriptionsView.class));
    }

    @Test
    public void substancePageListsItsDrugsAndThreeGroupingsAndOpensADrug() {
        // as MainActivity opens a substance found by the search
        stack.pushMolecule(1, "Парацетамол", "paracetamol");
        settle();
        // pushMolecule is called straight on the stack, so the page opens without going through a
        // book.
        View page = top();
        assertTrue(page instanceof MoleculeInfoView3);

        assertEquals(2, headers((GroupedDrugList) showTab(page, 1)).size());
        assertEquals(2, headers((GroupedDrugList) showTab(page, 2)).size());
        // Tab 3 is only checked for at least four headers, not an exact number.
        assertTrue(headers((GroupedDrugList) showTab(page, 3)).size() >= 4);

        MoleculeDrugsView all = (MoleculeDrugsView) showTab(page, 0);
        // Tab 0 of a substance page lists its drugs as rows, unlike the locked group pages above.
        List<View> drugs = awaitRows(all, 3);
        drugs.get(0).performClick();
        settle();
        assertTrue(top() instanceof DrugFormView2);
        // Drug pages carry a tag made of "drug_" and the drug's string id.
        assertTrue(((String) top().getTag()).startsWith("drug_"));
    }

    // --- helpers ---

    private void openBook(String title) {
        ReferenceMenuView menu = find(activity.getWindow().getDecorView(), ReferenceMenuView.class);
        ((View) label(menu, title).getParent()).performClick();
        settle();
    }

    private void openSearch(Class<? extends View> type, String tag) {
        // The first action item in the top page's toolbar is taken to be the search action.
        find(top(), ActionMenuItemView.class).performClick();
        settle();
        assertTop(type, tag);
    }

    private void type(String query) {
        // Setting the text is enough to start the search; there is no submit step.
        find(top(), EditText.class).setText(query);
    }

    /** A reply that comes after the field was cleared leaves the list empty. */
    private void clearBeforeTheReply(String query) {
        type(query);
        type("");
        RecentRecord marker = new RecentRecord();
        marker.objectStrId = "paracetamol-volgafarm";
        marker.title = "Парацетамол";
        // The marker is queued on the worker after the search; its fields only need to make a
        // valid record.
        App.instance.get().pushManager.addRecent(marker);
        // the worker answers in order, so the search's reply has come once the record is back
        await("the worker has answered", () -> App.instance.get().pushManager.getRecentRecords().size() == 1);
        // The reply for the cleared query has already arrived, yet the list is still empty.
        assertEquals(0, rows(top()).size());
    }

    private View top() {
        // ViewGroup.getChildAt returns null for an index out of range, so this is null when no
        // page is open.
        return pages.getChildAt(pages.getChildCount() - 1);
    }

    private void assertTop(Class<? extends View> type, String tag) {
        // The failure message is the class that was actually found on top.
        assertTrue(top().getClass().getSimpleName(), type.isInstance(top()));
        assertEquals(tag, top().getTag());
    }

    /** Selects a tab of a group page and returns the page view it shows. */
    private static View showTab(View page, int index) {
        ViewPager pager = find(page, ViewPager.class);
        // Without a smooth scroll the pager jumps straight to the page, and settle() lets the
        // layout follow.
        pager.setCurrentItem(index, false);
        settle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pager children are not kept in tab order, so the page shown is the one whose left
            // edge equals the pager's scroll position.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                // Each pager child wraps the page view, which is returned as its first child.
                return ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            }
        }
        throw new AssertionError("no page " + index);
    }

    /** Without a purchase a group header only shows the terms dialog and stays closed. */
    private static AlertDialog assertLockedOnTap(GroupedDrugList list) {
        // The adapter count is read before the tap; the same count afterwards shows the group did
        // not expand.
        int count = list.getAdapter().getItemCount();
        list.getChildAt(0).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is identified by its title text, found with label().
        assertNotNull(label(dialog.getWindow().getDecorView(), "Ограничения бесплатной версии"));
        assertEquals(count, list.getAdapter().getItemCount());
        return dialog;
    }

    private static List<String> headers(GroupedDrugList list) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached children are read, so headers lists what has been laid out, and the
            // first TextView in each row is taken as its title.
            TextView title = find(list.getChildAt(i), TextView.class);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private static void awaitText(View root, String text) {
        await("text " + text, () -> label(root, text) != null);
    }

    private List<View> awaitRows(int count) {
        return awaitRows(top(), count);
    }

    /** Waits until the page's list holds count rows besides its header row, and returns them. */
    private static List<View> awaitRows(View page, int count) {
        // Polls until exactly count rows show, then collects them again so the returned views come
        // from a finished layout.
        await(count + " rows", () -> rows(page).size() == count);
        return rows(page);
    }

    private static List<View> rows(View page) {
        RecyclerView list = find(page, RecyclerView.class);
        // A short idle lets pending adapter updates lay out before view holders are read.
        idle(20);
        ArrayList<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for a position that is not laid out;
            // such rows are skipped, as are header rows and hidden rows.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && !(holder.itemView instanceof InstructionsHeader) && holder.itemView.getVisibility() == View.VISIBLE) {
                rows.add(holder.itemView);
            }
        }
        return rows;
    }

    /** Clicks a row, or the clickable part of a row made from item_view. */
    private static void click(View row) {
        // Rows without a clickable_view are clicked as a whole.
        View clickable = row.findViewById(R.id.clickable_view);
        (clickable != null ? clickable : row).performClick();
    }

    /** Taps the top page's back arrow. */
    private void back() {
        // The toolbar's ImageButton is its navigation arrow.
        find(find(top(), Toolbar.class), ImageButton.class).performClick();
        settle();
    }

    /** Lets the delayed pushes, removals and slides run. */
    private static void settle() {
        // One second is enough for the delayed pushes, removals and slides these pages use.
        idle(1000);
    }
}
