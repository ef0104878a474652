/*
 * Drives MainActivity under Robolectric and checks what reaches the user. Each test starts the
 * activity fresh in startApp, waits for App's pushManager to report ready, then locates the
 * BottomNavLayout root and the SearchStackView inside it. The tests click views found through
 * TestSupport helpers, let the main looper run with idle, and read the outcome from the page that
 * top() returns. The feedback tests also read the Firestore feedback collection and PrefsManager,
 * which outlive a single test, so they measure changes against a starting count instead of
 * absolute sizes.
 */
package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telrira.drugs.TestSupport.await;
import static ru.telrira.drugs.TestSupport.find;
import static ru.telrira.drugs.TestSupport.findAll;
import static ru.telrira.drugs.TestSupport.idle;
import static ru.telrira.drugs.TestSupport.tap;
import static ru.telrira.drugs.TestSupport.withText;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.telrira.drugs.receiver.InstructionAddedReceiver;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.ATCSearchView;
import ru.telrira.drugs.view.BookmarksView2;
import ru.telrira.drugs.view.FeedbackView;
import ru.telrira.drugs.view.instruction.BottomNavLayout;
import ru.telrira.drugs.view.instruction.DrugFormView2;
import ru.telrira.drugs.view.instruction.SearchStackView;

/**
 * MainActivity as the app starts it, with the detail stack (SearchStackView) it holds: the
 * feedback page, a notification tap, back through the stack and a theme change over open pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    /**
     * Kept next to the activity so tests can drive later lifecycle steps on it (saveInstanceState,
     * pause, newIntent, resume).
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BottomNavLayout main;
    private SearchStackView stack;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Without this wait, the search list, history and bookmarks the worker supplies may still
        // be empty when a test looks at them.
        await("worker ready", () -> App.instance.get().pushManager.ready);
        // The first child of the content frame is taken to be the BottomNavLayout; if anything
        // else is there, the cast fails the setup before a test starts.
        main = (BottomNavLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        stack = find(main, SearchStackView.class);
    }

    @Test
    public void feedbackChecksFieldsThenSends() {
        // Counted before the page opens, because documents from earlier tests in this process may
        // already be in the collection; the later checks compare against this number.
        int before = feedbackDocuments().size();
        FeedbackView page = openFeedback();
        List<EditText> fields = findAll(page, EditText.class);
        // The fields are taken in layout order, so the first EditText is the email and the second
        // is the message; reordering the form would swap them here.
        EditText email = fields.get(0);
        EditText message = fields.get(1);
        List<TextInputLayout> layouts = findAll(page, TextInputLayout.class);
        // plain underlined fields: the boxed style would draw each label over the typed text
        for (TextInputLayout layout : layouts) {
            assertEquals(TextInputLayout.BOX_BACKGROUND_NONE, layout.getBoxBackgroundMode());
        }
        // PrefsManager lives as long as the process, so a draft another test left may show here
        message.setText("");

        // With an empty message, sending must put the error on the second layout and write
        // nothing.
        send(page);
        assertEquals("Отзыв не указан", String.valueOf(layouts.get(1).getError()));

        message.setText("Нет цены у препарата");
        email.setText("no-at-sign");
        // The message is now valid but the email is not, so only the email error appears, the
        // document count stays at its starting value and the page stays on top.
        send(page);
        assertEquals("Неправильный email", String.valueOf(layouts.get(0).getError()));
        assertEquals(before, feedbackDocuments().size());
        assertSame(page, top());

        email.setText("reader@example.com");
        send(page);
        List<DocumentSnapshot> sent = feedbackDocuments();
        // Exactly one new document per valid send.
        assertEquals(before + 1, sent.size());
        Map<?, ?> data = null;
        // All documents are scanned because earlier ones may exist; the last one whose message
        // matches is kept.
        for (DocumentSnapshot document : sent) {
            Map<?, ?> one = document.toObject(Map.class);
            if ("Нет цены у препарата".equals(one.get("message"))) {
                data = one;
            }
        }
        assertNotNull(data);
        assertEquals("reader@example.com", data.get("email"));
        // The info field is checked as a string that holds JSON text with the free plan in it.
        assertTrue(String.valueOf(data.get("info")).contains("\"plan\":\"free\""));

        // the page closes itself and leaves no draft behind
        idle(500);
        // After half a second of looper time the page has left the stack.
        assertEquals(0, stack.getInfoChildCount());
        // A successful send empties the stored draft under the feedback_message key.
        assertEquals("", PrefsManager.getInstance().getString("feedback_message"));
    }

    @Test
    public void feedbackKeepsDraft() {
        FeedbackView page = openFeedback();
        findAll(page, EditText.class).get(1).setText("Черновик отзыва");

        // leaving the app saves the draft of the open page
        controller.saveInstanceState(new Bundle());
        assertEquals("Черновик отзыва", PrefsManager.getInstance().getString("feedback_message"));

        // back closes the page; opened again, it holds the draft
        activity.onBackPressed();
        idle(500);
        assertEquals(0, stack.getInfoChildCount());
        page = openFeedback();
        assertEquals("Черновик отзыва", findAll(page, EditText.class).get(1).getText().toString());
    }

    @Test
    public void notificationTapOpensDrug() {
        Context context = RuntimeEnvironment.getApplication();
        // This is the intent a notification tap delivers: the click action plus the drug_id extra.
        // The receiver must then start MainActivity.
        Intent tap = new Intent(context, InstructionAddedReceiver.class).setAction("action_on_click")
                .putExtra("drug_id", "paracetamol-volgafarm");
        new InstructionAddedReceiver().onReceive(context, tap);
        // getNextStartedActivity hands back the queued start, which must name MainActivity.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // a singleTop activity gets the intent between pause and resume
        controller.pause().newIntent(launch).resume();
        // The notification must put a drug page on top; its drug loads asynchronously, so the name
        // is read only after the wait.
        DrugFormView2 page = (DrugFormView2) top();
        await("drug loaded", () -> page.getDrug() != null);
        assertEquals("Парацетамол", page.getDrug().nameRu);

        // the extra is used once: the next resume opens nothing more
        controller.pause().resume();
        idle(500);
        // Still the single page opened by the notification.
        assertEquals(1, stack.getInfoChildCount());
        assertSame(page, top());
    }

    @Test
    public void backStepsThroughSheetStackThenSearch() {
        // Tapping the search hint text opens the input field.
        tap(withText(main.getSearchView(), "Поиск лекарств"));
        EditText input = find(main.getSearchView(), EditText.class);
        input.setText("Паралгин комби");
        // Each poll advances the looper by 50 ms so posted search work can run before the list is
        // checked for the hit.
        await("search result", () -> {
            idle(50);
            return withText(main.getSearchView(), "Паралгин Комби") != null;
        });
        tap(withText(main.getSearchView(), "Паралгин Комби"));
        idle(500);
        DrugFormView2 page = (DrugFormView2) top();
        await("drug loaded", () -> page.getDrug() != null);

        // the bookmark sheet opened on the page closes first
        ArrayList<View> bookmark = new ArrayList<>();
        // The bookmark button is found by its content description, taken from the same string
        // resource the page uses.
        page.findViewsWithText(bookmark, activity.getString(R.string.add_to_bookmarks), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        bookmark.get(0).performClick();
        idle(500);
        // The sheet is looked up under the stack, not under the page.
        BookmarksView2 sheet = find(stack, BookmarksView2.class);
        assertTrue(sheet.isShown());
        activity.onBackPressed();
        idle(500);
        // The first back only hides the sheet; the page stays on top.
        assertFalse(sheet.isShown());
        assertSame(page, top());

        // back pops the page and keeps the search open
        activity.onBackPressed();
        idle(500);
        assertEquals(0, stack.getInfoChildCount());
        // Popping the last page must leave the search input visible.
        assertEquals(View.VISIBLE, input.getVisibility());
    }

    @Test
    public void themeChangeRecoloursOpenPages() {
        // The path goes through the reference books tab, then the ATC entry, then the toolbar
        // search action, and ends with an ATCSearchView on top.
        main.getShowRefBooksImageView().performClick();
        tap(withText(main.getReferenceBooksView(), "АТХ"));
        idle(500);
        find(top(), Toolbar.class).getMenu().performIdentifierAction(R.id.action_search, 0);
        idle(500);
        ATCSearchView search = (ATCSearchView) top();
        EditText field = find(search, EditText.class);
        // The field colour in the starting theme, used as the baseline.
        int before = field.getCurrentTextColor();

        main.getShowSettingsImageView().performClick();
        View themeRow = withText(main.getSettingsView(), "Тёмная тема");
        // Tapping the row toggles the dark theme. The already open field must be recoloured in
        // place to ThemeResources' shadow colour, and a second tap must bring back the baseline
        // colour.
        tap(themeRow);
        assertNotEquals(before, field.getCurrentTextColor());
        assertEquals(ThemeResources.getShadowColor(), field.getCurrentTextColor());
        tap(themeRow);
        assertEquals(before, field.getCurrentTextColor());
    }

    /**
     * Opens the feedback page from the settings tab and expects it on top after half a second of
     * looper time.
     */
    private FeedbackView openFeedback() {
        main.getShowSettingsImageView().performClick();
        tap(withText(main.getSettingsView(), activity.getString(R.string.send_feedback)));
        idle(500);
        return (FeedbackView) top();
    }

    private static void send(FeedbackView page) {
        // Sends the form the way a person does: through the toolbar's send menu item.
        find(page, Toolbar.class).getMenu().performIdentifierAction(R.id.action_send_feedback, 0);
    }

    private static List<DocumentSnapshot> feedbackDocuments() {
        // getResult() is read without waiting, so the query task must already be complete when
        // get() returns.
        return FirebaseFirestore.getInstance().collection("feedback").get().getResult().getDocuments();
    }

    /** The page on top of the detail stack. */
    private View top() {
        // The stack's first child holds the pages in push order, so the last child is the page on
        // top.
        ViewGroup pages = (ViewGroup) stack.getChildAt(0);
        // Fails with a clear message here instead of calling getChildAt(-1), which would return
        // null.
        assertTrue("stack is empty", pages.getChildCount() > 0);
        return pages.getChildAt(pages.getChildCount() - 1);
    }
}
