package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BottomNavLayout main;
    private SearchStackView stack;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await("worker ready", () -> App.instance.get().pushManager.ready);
        main = (BottomNavLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        stack = find(main, SearchStackView.class).get(0);
    }

    @Test
    public void feedbackChecksFieldsThenSends() {
        int before = feedbackDocuments().size();
        FeedbackView page = openFeedback();
        List<EditText> fields = find(page, EditText.class);
        EditText email = fields.get(0);
        EditText message = fields.get(1);
        List<TextInputLayout> layouts = find(page, TextInputLayout.class);
        // PrefsManager lives as long as the process, so a draft another test left may show here
        message.setText("");

        send(page);
        assertEquals("Отзыв не указан", String.valueOf(layouts.get(1).getError()));

        message.setText("Нет цены у препарата");
        email.setText("no-at-sign");
        send(page);
        assertEquals("Неправильный email", String.valueOf(layouts.get(0).getError()));
        assertEquals(before, feedbackDocuments().size());
        assertSame(page, top());

        email.setText("reader@example.com");
        send(page);
        List<DocumentSnapshot> sent = feedbackDocuments();
        assertEquals(before + 1, sent.size());
        Map<?, ?> data = null;
        for (DocumentSnapshot document : sent) {
            Map<?, ?> one = document.toObject(Map.class);
            if ("Нет цены у препарата".equals(one.get("message"))) {
                data = one;
            }
        }
        assertNotNull(data);
        assertEquals("reader@example.com", data.get("email"));
        assertTrue(String.valueOf(data.get("info")).contains("\"plan\":\"free\""));

        // the page closes itself and leaves no draft behind
        idle(500);
        assertEquals(0, stack.getInfoChildCount());
        assertEquals("", PrefsManager.getInstance().getString("feedback_message"));
    }

    @Test
    public void feedbackKeepsDraft() {
        FeedbackView page = openFeedback();
        find(page, EditText.class).get(1).setText("Черновик отзыва");

        // leaving the app saves the draft of the open page
        controller.saveInstanceState(new Bundle());
        assertEquals("Черновик отзыва", PrefsManager.getInstance().getString("feedback_message"));

        // back closes the page; opened again, it holds the draft
        activity.onBackPressed();
        idle(500);
        assertEquals(0, stack.getInfoChildCount());
        page = openFeedback();
        assertEquals("Черновик отзыва", find(page, EditText.class).get(1).getText().toString());
    }

    @Test
    public void notificationTapOpensDrug() {
        Context context = RuntimeEnvironment.getApplication();
        Intent tap = new Intent(context, InstructionAddedReceiver.class).setAction("action_on_click")
                .putExtra("drug_id", "paracetamol-volgafarm");
        new InstructionAddedReceiver().onReceive(context, tap);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // a singleTop activity gets the intent between pause and resume
        controller.pause().newIntent(launch).resume();
        DrugFormView2 page = (DrugFormView2) top();
        await("drug loaded", () -> page.getDrug() != null);
        assertEquals("Парацетамол", page.getDrug().nameRu);

        // the extra is used once: the next resume opens nothing more
        controller.pause().resume();
        idle(500);
        assertEquals(1, stack.getInfoChildCount());
        assertSame(page, top());
    }

    @Test
    public void backStepsThroughSheetStackThenSearch() {
        click(text(main.getSearchView(), "Поиск лекарств"));
        EditText input = find(main.getSearchView(), EditText.class).get(0);
        input.setText("Паралгин комби");
        await("search result", () -> {
            idle(50);
            return shown(main.getSearchView(), "Паралгин Комби") != null;
        });
        click(text(main.getSearchView(), "Паралгин Комби"));
        idle(500);
        DrugFormView2 page = (DrugFormView2) top();
        await("drug loaded", () -> page.getDrug() != null);

        // the bookmark sheet opened on the page closes first
        ArrayList<View> bookmark = new ArrayList<>();
        page.findViewsWithText(bookmark, activity.getString(R.string.add_to_bookmarks), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        bookmark.get(0).performClick();
        idle(500);
        BookmarksView2 sheet = find(stack, BookmarksView2.class).get(0);
        assertTrue(sheet.isShown());
        activity.onBackPressed();
        idle(500);
        assertFalse(sheet.isShown());
        assertSame(page, top());

        // back pops the page and keeps the search open
        activity.onBackPressed();
        idle(500);
        assertEquals(0, stack.getInfoChildCount());
        assertEquals(View.VISIBLE, input.getVisibility());
    }

    @Test
    public void themeChangeRecoloursOpenPages() {
        main.getShowRefBooksImageView().performClick();
        click(text(main.getReferenceBooksView(), "АТХ"));
        idle(500);
        find(top(), Toolbar.class).get(0).getMenu().performIdentifierAction(R.id.action_search, 0);
        idle(500);
        ATCSearchView search = (ATCSearchView) top();
        EditText field = find(search, EditText.class).get(0);
        int before = field.getCurrentTextColor();

        main.getShowSettingsImageView().performClick();
        View themeRow = text(main.getSettingsView(), "Тёмная тема");
        click(themeRow);
        assertNotEquals(before, field.getCurrentTextColor());
        assertEquals(ThemeResources.getShadowColor(), field.getCurrentTextColor());
        click(themeRow);
        assertEquals(before, field.getCurrentTextColor());
    }

    private FeedbackView openFeedback() {
        main.getShowSettingsImageView().performClick();
        click(text(main.getSettingsView(), activity.getString(R.string.send_feedback)));
        idle(500);
        return (FeedbackView) top();
    }

    private static void send(FeedbackView page) {
        find(page, Toolbar.class).get(0).getMenu().performIdentifierAction(R.id.action_send_feedback, 0);
    }

    private static List<DocumentSnapshot> feedbackDocuments() {
        return FirebaseFirestore.getInstance().collection("feedback").get().getResult().getDocuments();
    }

    /** The page on top of the detail stack. */
    private View top() {
        ViewGroup pages = (ViewGroup) stack.getChildAt(0);
        assertTrue("stack is empty", pages.getChildCount() > 0);
        return pages.getChildAt(pages.getChildCount() - 1);
    }

    private static View text(View root, String text) {
        View found = shown(root, text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    /** The first shown TextView under root with this text, or null. */
    private static View shown(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (!(view instanceof EditText) && view.isShown() && text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /** Clicks the nearest view from this one up that handles clicks. */
    private static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(0);
    }

    private static <T> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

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
}
