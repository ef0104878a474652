/*
 * Shows a large instruction title through one hand-drawn TextLayoutView child. set stores the
 * text, hides the child or rebuilds its text layout for the screen width, and requests a new
 * layout. The measure, layout and draw overrides size the parent to the child, place the child at
 * the origin and draw it only after a changed layout pass has set laidOut.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class InstructionTitleView extends LayoutHelperView {
    private TextLayoutView titleView;

    private String text;

    private boolean laidOut = false;

    public InstructionTitleView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Uses 24sp medium weight in the shadow colour, with margins of 16dp left, 12dp top, 12dp
     * right and 4dp bottom. The instructions-for-use string is the initial text until set is
     * called.
     */
    private void initViews() {
        titleView = new TextLayoutView(getContext());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(ThemeResources.getShadowColor());
        titleView.setTextSize(24);
        ViewGroup.MarginLayoutParams lp = new OffsetLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(4));
        titleView.setLayoutParams(lp);
        titleView.setText(getContext().getString(R.string.instructions_for_use));
    }

    /**
     * Null or empty text hides the title; otherwise the layout is rebuilt at
     * ScreenMetrics.screenWidth. Both branches request layout because the measured height depends
     * on the result.
     */
    private void updateText() {
        if (TextUtils.isEmpty(text)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);

            titleView.setTextLayout(text, ScreenMetrics.screenWidth);
        }

        requestLayout();
    }

    /**
     * Returns false and asks for layout until a changed onLayout has run, which keeps onDraw from
     * drawing early.
     */
    protected boolean isLayoutReady() {
        if (!laidOut) {
            requestLayout();
        }
        return laidOut;
    }

    public TextLayoutView getTitleView() {
        return titleView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Don't attempt to draw child views until layout is complete.
        if (!isLayoutReady()) {
            return;
        }
        super.onDraw(canvas);
        drawChild(titleView, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The flag is set only when the bounds changed and is never cleared.
        if (changed) {
            laidOut = true;
        }
        // padding is ignored

        int left = 0;
        int top = 0;

        layoutChild(titleView, left, top);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int contentHeight = 0;

        int textWidthSpec;

        // Request measurement of child views
        textWidthSpec = getPaddingLeft() + getPaddingRight();
        measureChild(titleView, widthMeasureSpec, textWidthSpec, heightMeasureSpec, 0);
        contentHeight += getChildHeightWithMargins(titleView);

        // The width comes from the spec's size, and the height comes from the child alone.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), contentHeight);
    }

    public void set(String text) {
        this.text = text;
        updateText();
    }
}
