/*
 * Runs MainActivity's tabs under Robolectric as a user would, and checks both the widgets and the
 * DrugRepository behind them. Each test seeds the repository if it needs data, calls start() to
 * build a fresh activity, and reaches each tab through the BottomNavLayout `main` and the
 * TestSupport finders. Searches, records and history changes are handled off the main thread, so
 * the tests wait with await on a condition, or with idle for a fixed number of milliseconds while
 * animations and posted work finish. resetPrefs runs before and after every test, so each test
 * starts from the same stored choices.
 */
package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telrira.drugs.TestSupport.await;
import static ru.telrira.drugs.TestSupport.find;
import static ru.telrira.drugs.TestSupport.findAll;
import static ru.telrira.drugs.TestSupport.idle;
import static ru.telrira.drugs.TestSupport.label;
import static ru.telrira.drugs.TestSupport.recent;
import static ru.telrira.drugs.TestSupport.tap;
import static ru.telrira.drugs.TestSupport.withText;
import static ru.telrira.drugs.TestSupport.withTexts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.support.SubscriptionManager;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.BookmarksView;
import ru.telrira.drugs.view.FeedbackView;
import ru.telrira.drugs.view.HistoryInstructionView;
import ru.telrira.drugs.view.OnBoardingView;
import ru.telrira.drugs.view.RecentView;
import ru.telrira.drugs.view.SettingsView;
import ru.telrira.drugs.view.SubscriptionsView;
import ru.telrira.drugs.view.WhatsNewView;
import ru.telrira.drugs.view.instruction.BottomNavLayout;
import ru.telrira.drugs.view.instruction.DrugFormView2;
import ru.telrira.drugs.view.instruction.MoleculeInfoView3;
import ru.telrira.drugs.view.instruction.SearchStackView;

/**
 * The main screen's tabs and overlays, driven through MainActivity as the app starts it (App's
 * pushManager answers on the main looper; billing is the unpaid stand-in). The sample drugs are
 * those of data/*.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Each start() call replaces activity and main, so views found before a second start() belong
     * to the old activity and must be looked up again.
     */
    private MainActivity activity;
    private BottomNavLayout main;
    private DrugRepository repository;

    @Before
    public void startApp() {
        // Called here as well as after each test, so the first test of a run also starts from the
        // expected stored choices.
        resetPrefs();
        repository = App.instance.get().pushManager;
        // Seeding calls such as addRecent and addSearchHistory go to this repository before
        // start(), so the worker must be ready before any test body runs.
        await("worker ready", () -> repository.ready);
    }

    /**
     * PrefsManager lives for the whole run, so the stored choices these tests rely on (first run,
     * light theme, default text size, review card not yet answered) are set before each test and
     * put back after it.
     */
    @After
    public void resetPrefs() {
        PrefsManager.getInstance().putBoolean2("can_show_onboarding", true);
        PrefsManager.getInstance().putBoolean2("can_show_whatsnew_32000441", true);
        PrefsManager.getInstance().putBoolean2("is_play_yes_clicked", false);
        PrefsManager.getInstance().putBoolean2("is_report_send", false);
        PrefsManager.getInstance().putInt2("default_theme", 1);
        PrefsManager.setChatTextSize(16);
        // ScreenMetrics.defaultTheme is held apart from the stored preference; the settings test
        // checks both become 2, so both are put back to 1.
        ScreenMetrics.defaultTheme = 1;
    }

    @Test
    public void searchListsDrugsAndSubstancesWithCountsAndAsksWhyWhenNothingFound() {
        start();
        // openSearch asserts that the input is visible, so every search below types into a field
        // that is already shown.
        EditText input = openSearch();

        input.setText("парацетамол");
        // setText alone starts the search; the header with the count appears only after the worker
        // replies, hence the await rather than an assert.
        await("results", () -> withText(main.getSearchView(), "Активное вещество - 3 препарата") != null);
        // Two rows carry the same name, one for the substance and one for its drug; the test waits
        // for both because they can arrive after the header.
        await("both rows", () -> withTexts(main.getSearchView(), "Парацетамол").size() == 2);

        input.setText("фывапролдж");
        await("not found", () -> withText(main.getSearchView(), "'фывапролдж' не найден") != null);
        // The earlier results must be gone once the second query finds nothing, so rows from an
        // older reply are not left on screen.
        assertNull(withText(main.getSearchView(), "Парацетамол"));
        tap(withText(main.getSearchView(), "Спросить"));
        // Lets the feedback page slide into the stack before it is looked up.
        idle(500);
        FeedbackView feedback = find(stack(), FeedbackView.class);
        // The feedback form opens with the not-found text already in one of its fields; input()
        // matches that exact text.
        assertNotNull(input(feedback, "'фывапролдж' не найден. Почему?"));
    }

    @Test
    public void tappingAResultRecordsRecentAndHistoryAndOpensThePage() {
        start();
        EditText input = openSearch();
        input.setText("Паралгин комби");
        await("result", () -> withText(main.getSearchView(), "Паралгин Комби") != null);

        tap(withText(main.getSearchView(), "Паралгин Комби"));
        // Both records are written by the worker, so the test waits until both lists have an
        // entry.
        await("recorded", () -> !repository.getRecentRecords().isEmpty() && !repository.getSearchHistory().isEmpty());
        assertEquals("paralgin-kombi", repository.getRecentRecords().get(0).objectStrId);
        // History keeps the query as it was typed, in lower case, not the title of the row that
        // was tapped.
        assertEquals(Arrays.asList("Паралгин комби"), repository.getSearchHistory());
        idle(500);
        assertEquals(1, stack().getInfoChildCount());
        assertNotNull(find(stack(), DrugFormView2.class));
        // A translation of zero means the page has finished sliding in and sits flush at the left.
        assertEquals(0f, stack().getTranslationX(), 0f);
    }

    @Test
    public void searchHistoryShowsOnFocusRerunsAQueryOnceAndClearsFromTheMenu() {
        repository.addSearchHistory("аспирин");
        repository.addSearchHistory("ибупрофен");
        // Both entries must be stored before start() so that the history list is built from them.
        await("history", () -> repository.getSearchHistory().size() == 2);
        start();
        EditText input = openSearch();
        List<HistoryInstructionView> rows = findAll(main.getSearchView(), HistoryInstructionView.class);
        assertEquals(2, rows.size());
        // The most recently added entry is listed first.
        assertNotNull(withText(rows.get(0), "ибупрофен"));

        tap(withText(main.getSearchView(), "аспирин"));
        // Tapping a history row copies its text into the input and runs that query again.
        assertEquals("аспирин", input.getText().toString());
        await("rerun first", () -> "аспирин".equals(first(repository.getSearchHistory())));
        // Running an older query again moves it to the front without adding a second copy, so the
        // list still has two entries.
        assertEquals(Arrays.asList("аспирин", "ибупрофен"), repository.getSearchHistory());

        // performIdentifierAction runs the menu item as if it were tapped, without opening the
        // overflow menu.
        find(main.getSearchView(), Toolbar.class).getMenu().performIdentifierAction(R.id.clear_search_history, 0);
        await("cleared", () -> repository.getSearchHistory().isEmpty());
        // Emptying the field makes the history area show again, now with no rows.
        input.setText("");
        idle(100);
        assertTrue(findAll(main.getSearchView(), HistoryInstructionView.class).isEmpty());
    }

    @Test
    public void recentTabListsOpensAndClears() {
        repository.addRecent(recent(1, "paracetamol-volgafarm", "Парацетамол", 1, 0));
        repository.addRecent(recent(1, "paracetamol", "Парацетамол", 2, 3));
        // Two records are needed before start() so that the recent tab lists both rows.
        await("recent", () -> repository.getRecentRecords().size() == 2);
        start();
        tap(main.getShowRecentImageView());
        idle(100);
        RecentView recent = main.getHomeView();
        assertEquals(View.VISIBLE, recent.getVisibility());
        assertEquals(2, withTexts(recent, "Парацетамол").size());

        // The row that shows this count opens a MoleculeInfoView3 page rather than a drug page.
        tap(withText(recent, "3 препарата"));
        idle(500);
        assertNotNull(find(stack(), MoleculeInfoView3.class));

        find(recent, Toolbar.class).getMenu().performIdentifierAction(R.id.clear_recent, 0);
        // The rows are removed once the worker has cleared the records, so the test waits for them
        // to disappear.
        await("cleared", () -> withText(recent, "Парацетамол") == null);
        assertTrue(repository.getRecentRecords().isEmpty());
        // An empty recent list shows the description text in place of rows.
        assertNotNull(withText(recent, activity.getString(R.string.recent_description)));
    }

    @Test
    public void bookmarksTabListsGroupsAndAddsOneThroughTheNameDialog() {
        BookmarksView bookmarks = openBookmarks();
        assertNotNull(withText(bookmarks, "Дома"));

        // an empty name saves nothing and the dialog stays
        tap(find(bookmarks, CardView.class));
        // The new-group dialog is a framework AlertDialog, not an appcompat one, so the cast must
        // match.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(dialog.isShowing());
        // The only group is still the seeded "Дома".
        assertEquals(1, repository.getBookmarksGroups().size());

        find(dialog.getWindow().getDecorView(), EditText.class).setText("В дорогу");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        // The new group is added after the existing one, at index 1.
        assertEquals("В дорогу", repository.getBookmarksGroups().get(1).title);
        assertNotNull(withText(bookmarks, "В дорогу"));
    }

    @Test
    public void bookmarkGroupOpensWithItsBookmarkAndIsDeletedAfterConfirming() {
        // The second group is seeded directly, before openBookmarks, so the group list starts with
        // two entries.
        repository.setBookmarksGroup("g2", "В дорогу");
        BookmarksView bookmarks = openBookmarks();
        tap(withText(bookmarks, "Дома"));
        idle(400);
        // getBookmarksGroup returns the key of the group that is open; it is "" when the list of
        // groups is shown.
        assertEquals("g1", bookmarks.getBookmarksGroup());
        // While a group is open, the other groups are hidden.
        assertNull(withText(bookmarks, "В дорогу"));
        tap(withText(bookmarks, "Жаропан"));
        idle(500);
        assertNotNull(find(stack(), DrugFormView2.class));

        // Both the group list and the open group have a toolbar, so the menu is taken from
        // whichever one is on screen.
        shownToolbar(bookmarks).getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Delete asks first, in an appcompat dialog, unlike the framework dialog used to name a
        // group.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is removed until the user confirms.
        assertEquals(2, repository.getBookmarksGroups().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Deleting the open group returns to the group list.
        assertEquals("", bookmarks.getBookmarksGroup());
        assertEquals(1, repository.getBookmarksGroups().size());
        assertNull(withText(bookmarks, "Дома"));
        assertNotNull(withText(bookmarks, "В дорогу"));
    }

    @Test
    public void settingsChangeTextSizeAndThemeOfEveryTab() {
        repository.addRecent(recent(3, "paralgin-kombi", "Паралгин Комби", 1, 0));
        // The recent row must exist before start() so that the size and colour checks later on
        // have a row to look at.
        await("recent", () -> repository.getRecentRecords().size() == 1);
        start();
        tap(main.getShowSettingsImageView());
        SettingsView settings = main.getSettingsView();

        tap(withText(settings, activity.getString(R.string.messages_text_size)));
        Dialog sizeDialog = ShadowDialog.getLatestDialog();
        // The picker value is set directly; the size is only stored when the dialog's positive
        // button is pressed.
        find(sizeDialog.getWindow().getDecorView(), NumberPicker.class).setValue(20);
        ((android.app.AlertDialog) sizeDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(20, PrefsManager.getChatTextSize());
        // The settings row shows the chosen size as its value text.
        assertNotNull(withText(settings, "20"));

        // dark: the settings tab and every other tab take the dark colours
        tap(withText(settings, activity.getString(R.string.dark_theme)));
        idle(100);
        // The theme row toggles between 1 and 2; a first tap moves light (1) to dark (2).
        assertEquals(2, PrefsManager.getDefaultTheme());
        assertEquals(2, ScreenMetrics.defaultTheme);
        assertThemed();
        assertEquals(0xffffffff, ThemeResources.getHeaderColor());

        // the search tab's review card keeps the colours of its layout, which read on the dark page
        tap(main.getShowSearchImageView());
        idle(100);
        // contrast() measures against the border colour, which is used as the page background; a
        // ratio above 3 is the threshold these checks use.
        assertTrue(contrast(label(main.getSearchView(), "Как вам приложение?").getCurrentTextColor()) > 3);
        assertTrue(contrast(find(main.getSearchView(), RatingBar.class).getProgressBackgroundTintList().getDefaultColor()) > 3);

        // the recent rows are rebuilt in the new size and colours
        tap(main.getShowRecentImageView());
        idle(100);
        TextView recentTitle = (TextView) withText(main.getHomeView(), "Паралгин Комби");
        // The recent title is expected two sp larger than the chosen size: 20 gives 22 sp, which
        // at a scaledDensity of 1.5 is 33 px.
        assertEquals(22f * activity.getResources().getDisplayMetrics().scaledDensity, recentTitle.getTextSize(), 0.01f);
        assertEquals(ThemeResources.getShadowColor(), recentTitle.getCurrentTextColor());

        // a start in the dark theme keeps the status bar dark
        start();
        // A zero result means the light-status-bar flag is cleared, so the status bar icons are
        // drawn for a dark background.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // and back to light
        tap(main.getShowSettingsImageView());
        // start() built a new activity, so the settings view must be looked up again.
        settings = main.getSettingsView();
        tap(withText(settings, activity.getString(R.string.dark_theme)));
        idle(100);
        assertEquals(1, PrefsManager.getDefaultTheme());
        assertThemed();
        // Back in the light theme, the header colour is opaque black.
        assertEquals(0xff000000, ThemeResources.getHeaderColor());
    }

    @Test
    public void settingsRateAndShare() {
        start();
        tap(main.getShowSettingsImageView());
        SettingsView settings = main.getSettingsView();

        find(settings, RatingBar.class).setRating(5f);
        // Lets the rating take effect and the follow-up prompt with "Да" appear.
        idle(400);
        tap(withText(settings, "Да"));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // getNextStartedActivity takes the oldest intent that was started and not yet read, so the
        // share intent below is the next one.
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());

        tap(withText(settings, "Рассказать другу"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // Share opens a chooser; the text it wraps holds a store link for the package, followed by
        // more query parameters.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=ru.telrira.drugs&"));
    }

    @Test
    public void subscriptionFromSettingsListsProductsAndTheUnpaidStandInDeclinesThePurchase() {
        start();
        tap(main.getShowSettingsImageView());
        tap(withText(main.getSettingsView(), "Справочник лекарств без рекламы — оформите подписку"));
        // Lets the subscription screen open over the tabs before it is looked up.
        idle(400);
        SubscriptionsView offers = find(main, SubscriptionsView.class);
        assertNotNull(offers);
        // Prices show only after the product list has loaded, so the first one is awaited.
        await("products", () -> withText(offers, "149,00 ₽ / Месяц") != null);
        assertNotNull(withText(offers, "990,00 ₽ / Год"));
        assertNotNull(withText(offers, "1 490,00 ₽ / Навсегда"));

        tap(withText(offers, "149,00 ₽ / Месяц"));
        idle(200);
        // The billing used under test does not complete the purchase, so nothing is owned
        // afterwards.
        assertFalse(SubscriptionManager.getInstance().hasPurchase());
        // The offers screen stays open and keeps its rows after the declined purchase.
        assertTrue(offers.isAttachedToWindow());
        assertNotNull(withText(offers, "149,00 ₽ / Месяц"));
    }

    @Test
    public void onboardingAndWhatsNewShowOnceAndAreDismissedForGood() {
        start();
        OnBoardingView onboarding = find(main, OnBoardingView.class);
        WhatsNewView whatsNew = find(main, WhatsNewView.class);
        assertNotNull(withText(onboarding, "Цены"));
        // Both overlays are on screen at the same time; each one is closed with its own button.
        tap(withText(onboarding, "Начать"));
        tap(withText(whatsNew, "Продолжить"));
        assertNull(find(main, OnBoardingView.class));
        assertNull(find(main, WhatsNewView.class));

        // The second start reads the choices stored when the overlays were dismissed.
        start();
        assertNull(find(main, OnBoardingView.class));
        assertNull(find(main, WhatsNewView.class));
    }

    @Test
    public void backClosesOverlayThenPageThenBookmarkGroupThenSearchMode() {
        seedBookmarks();
        start();
        EditText input = openSearch();
        input.setText("Жаропан");
        idle(100);
        // With text in the search field, Back only leaves search mode: it hides and empties the
        // input and keeps the activity open.
        activity.onBackPressed();
        assertEquals(View.GONE, input.getVisibility());
        assertEquals("", input.getText().toString());
        assertFalse(activity.isFinishing());

        tap(main.getShowBookmarksImageView());
        tap(withText(main.getBookmarksView(), "Дома"));
        idle(400);
        tap(withText(main.getBookmarksView(), "Жаропан"));
        idle(500);
        // renaming the group is behind the purchase check: unpaid, the subscription overlay opens
        // instead of the name dialog
        Toolbar groupToolbar = shownToolbar(main.getBookmarksView());
        groupToolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        // No dialog has been shown in this test, so the latest dialog is still null.
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(find(main, SubscriptionsView.class));
        activity.onBackPressed();
        // Back closes the overlay first; the drug page stays.
        assertNull(find(main, SubscriptionsView.class));
        // getInfoChildCount counts the pages pushed onto the stack; the drug page is still the
        // only one.
        assertEquals(1, stack().getInfoChildCount());

        // an overlay closed from its own toolbar leaves nothing behind for Back
        groupToolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        // The navigation ImageButton is the back arrow in the overlay's toolbar.
        tap(find(find(find(main, SubscriptionsView.class), Toolbar.class), ImageButton.class));
        assertNull(find(main, SubscriptionsView.class));
        activity.onBackPressed();
        idle(500);
        // Back now closes the drug page, and the bookmark group stays open.
        assertEquals(0, stack().getInfoChildCount());
        assertEquals("g1", main.getBookmarksView().getBookmarksGroup());

        activity.onBackPressed();
        // The next Back closes the group and returns to the group list, still without finishing.
        assertEquals("", main.getBookmarksView().getBookmarksGroup());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With nothing left to close, Back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    // ---- helpers

    private void start() {
        // setup() takes the activity through create, start, resume and visible; its layout's root
        // is the content view's only child, the BottomNavLayout.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = (BottomNavLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Lets posted work and first layout run before the test looks at views.
        idle(100);
    }

    /** Group "Дома" (key g1) holding the drug Жаропан. */
    private void seedBookmarks() {
        Drug drug = new Drug();
        drug.id = 2;
        drug.str_id = "zharopan";
        drug.nameRu = "Жаропан";
        // The group is created before the drug is placed in it under the same key, "g1".
        repository.setBookmarksGroup("g1", "Дома");
        repository.setDrugBookmarkGroups(drug, new HashSet<>(Arrays.asList("g1")));
    }

    private BookmarksView openBookmarks() {
        seedBookmarks();
        start();
        tap(main.getShowBookmarksImageView());
        idle(100);
        return main.getBookmarksView();
    }

    /** Taps the search label, which opens the input over the history. */
    private EditText openSearch() {
        // The search label opens the input; idle(400) covers the opening animation.
        tap(withText(main.getSearchView(), activity.getString(R.string.search_drugs)));
        idle(400);
        EditText input = find(main.getSearchView(), EditText.class);
        assertEquals(View.VISIBLE, input.getVisibility());
        return input;
    }

    private SearchStackView stack() {
        // Looked up on each call, because start() replaces the view tree.
        return find(main, SearchStackView.class);
    }

    /**
     * Every expected colour is read from ThemeResources at the time of the call, so the same
     * checks hold for both the light and the dark theme.
     */
    private void assertThemed() {
        SettingsView settings = main.getSettingsView();
        assertEquals(ThemeResources.getHeaderColor(), label(settings, activity.getString(R.string.menu_settings)).getCurrentTextColor());
        assertEquals(ThemeResources.getShadowColor(), label(settings, activity.getString(R.string.dark_theme)).getCurrentTextColor());
        assertEquals(ThemeResources.getHeaderColor(), label(main.getHomeView(), activity.getString(R.string.menu_recent)).getCurrentTextColor());
        assertEquals(ThemeResources.getToolbarTitleColor(), label(main.getBookmarksView(), activity.getString(R.string.menu_bookmarks)).getCurrentTextColor());
        assertEquals(ThemeResources.getSearchHintColor(), label(main.getSearchView(), activity.getString(R.string.search_drugs)).getCurrentTextColor());
        assertEquals(ThemeResources.getShadowColor(), label(main.getReferenceBooksView(), "ФТГ").getCurrentTextColor());
        // The bottom bar draws its settings label with a paint, not a TextView, so the paint's
        // colour is checked against the selected tab colour.
        assertEquals(ThemeResources.getTabColor(true), main.getSettingsTextLayoutView().textPaint.getColor());
        assertEquals(ThemeResources.getBorderColor(), ((android.graphics.drawable.ColorDrawable) main.getBackground()).getColor());
    }

    /** Contrast ratio of a colour against the page background (WCAG). */
    private static double contrast(int color) {
        // Color.luminance gives relative luminance from 0 to 1; white against black gives (1 +
        // 0.05) / (0 + 0.05) = 21, and equal colours give 1.
        double a = Color.luminance(color) + 0.05;
        double b = Color.luminance(ThemeResources.getBorderColor()) + 0.05;
        return Math.max(a, b) / Math.min(a, b);
    }

    private static String first(List<String> list) {
        // Returns null for an empty list so that the await condition in the history test can call
        // equals on a constant and never fails on an empty list.
        return list.isEmpty() ? null : list.get(0);
    }

    private static Toolbar shownToolbar(View root) {
        // Returns the first toolbar in traversal order that is visible along with all its parents,
        // or null if none is.
        for (Toolbar toolbar : findAll(root, Toolbar.class)) {
            if (toolbar.isShown()) {
                return toolbar;
            }
        }
        return null;
    }

    private static EditText input(View root, String text) {
        // Matches the whole text exactly; returns null if no EditText under root holds it.
        for (EditText view : findAll(root, EditText.class)) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }
}
