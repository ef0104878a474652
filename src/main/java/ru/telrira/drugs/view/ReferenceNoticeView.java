/*
 * Shows one fixed block of explanatory text in a vertical LinearLayout and acts as content for a
 * BottomSheetContainer. The constructor creates and styles the TextView, sets its text and adds
 * it, then applies the theme's border color as the background. The BottomSheetContent methods
 * return fixed values: no title view, zero or false for the sizing queries, and the view itself as
 * the content to show.
 */
package ru.telrira.drugs.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class ReferenceNoticeView extends LinearLayout implements BottomSheetContainer.BottomSheetContent {

    private TextView referenceText;

    @SuppressLint("ViewConstructor")
    public ReferenceNoticeView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        // Must run before the next line, since this is where referenceText is created.
        setupTextView();
        referenceText.setText("\u0420\u0435\u0444\u0435\u0440\u0435\u043d\u0442\u043d\u044b\u0439 - \u043b\u0435\u043a\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u043f\u0440\u0435\u043f\u0430\u0440\u0430\u0442, \u043a\u043e\u0442\u043e\u0440\u044b\u0439 \u0432\u043f\u0435\u0440\u0432\u044b\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d \u0432 \u0420\u043e\u0441\u0441\u0438\u0439\u0441\u043a\u043e\u0439 \u0424\u0435\u0434\u0435\u0440\u0430\u0446\u0438\u0438, \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u043e, \u044d\u0444\u0444\u0435\u043a\u0442\u0438\u0432\u043d\u043e\u0441\u0442\u044c \u0438 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u044c \u043a\u043e\u0442\u043e\u0440\u043e\u0433\u043e \u0434\u043e\u043a\u0430\u0437\u0430\u043d\u044b \u043d\u0430 \u043e\u0441\u043d\u043e\u0432\u0430\u043d\u0438\u0438 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u043e\u0432 \u0434\u043e\u043a\u043b\u0438\u043d\u0438\u0447\u0435\u0441\u043a\u0438\u0445 \u0438\u0441\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u043d\u0438\u0439 \u043b\u0435\u043a\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0445 \u0441\u0440\u0435\u0434\u0441\u0442\u0432 \u0438 \u043a\u043b\u0438\u043d\u0438\u0447\u0435\u0441\u043a\u0438\u0445 \u0438\u0441\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u043d\u0438\u0439 \u043b\u0435\u043a\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0445 \u043f\u0440\u0435\u043f\u0430\u0440\u0430\u0442\u043e\u0432, \u043f\u0440\u043e\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u0445 \u0432 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0438\u0438 \u0441 \u0442\u0440\u0435\u0431\u043e\u0432\u0430\u043d\u0438\u044f\u043c\u0438 \u0447\u0430\u0441\u0442\u0435\u0439 6 \u0438 7 \u0441\u0442\u0430\u0442\u044c\u0438 18 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0433\u043e \u0424\u0435\u0434\u0435\u0440\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u043e\u043d\u0430.");
        addView(referenceText);
        setBackgroundColor(ThemeResources.getBorderColor());
    }

    private void setupTextView() {
        referenceText = new TextView(getContext());
        referenceText.setTextColor(ThemeResources.getStrokeColor());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        referenceText.setLayoutParams(params);
        referenceText.setGravity(Gravity.CENTER_VERTICAL);
        // A fixed 16 sp size that does not follow the chat text size setting used elsewhere; the
        // padding is 16 dp on three sides and 24 dp at the bottom.
        referenceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        referenceText.setPadding(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(24));
    }

    /**
     * Holds no state to reset when the sheet is dismissed.
     */
    @Override
    public void onDismissed() {
    }

    @Override
    public int getMaxChildHeight() {
        // Returns 0 here and false for both height modes below, so none of the container's special
        // sizing modes is requested.
        return 0;
    }

    @Override
    public boolean isWrapHeight() {
        return false;
    }

    @Override
    public boolean isFullHeight() {
        return false;
    }

    @Override
    public View getTitleView() {
        // Null because the notice has no separate title view.
        return null;
    }

    @Override
    public View getView() {
        // The sheet shows this layout itself as its content.
        return this;
    }

    @Override
    public void setBTCoordinatorLayout(BottomSheetContainer btCoordinatorLayout) {
        new WeakReference<>(btCoordinatorLayout);
    }

}
