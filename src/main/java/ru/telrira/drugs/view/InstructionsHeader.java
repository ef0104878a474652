/*
 * Draws a clickable "instructions for use" label pinned to the right edge, with an adjustable gap
 * above it. onMeasure adds extraTopMargin to the child's height, and onLayout uses the same value
 * as the child's top, so the two stay in step. setExtraTopMargin changes that gap and triggers a
 * new pass. Drawing waits until a changed layout has set laidOut.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;

public class InstructionsHeader extends LayoutHelperView {

    private TextLayoutView titleView;

    private boolean laidOut = false;

    /**
     * A gap in pixels above the title. It starts the measured height and serves as the title's top
     * coordinate in onLayout.
     */
    int extraTopMargin = 0;

    public InstructionsHeader(Context context) {
        super(context);

        initViews();
    }

    /**
     * Uses bold 14sp in subscribe_color, wrapping its content so it can be right-aligned, with 8dp
     * padding on every side. Its fixed text is laid out once against the screen width. It is
     * clickable so it takes touch events.
     */
    private void initViews() {
        titleView = new TextLayoutView(getContext());
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.subscribe_color));
        titleView.setTextSize(14);
        titleView.applyBoldTypeface();
        ViewGroup.MarginLayoutParams lp = new OffsetLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
        titleView.setLayoutParams(lp);
        titleView.setPadding(ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(8));
        titleView.setTextLayout(getContext().getString(R.string.instructions_for_use), ScreenMetrics.screenWidth);
        titleView.setClickable(true);
    }

    /**
     * Asks for layout and reports false until the first changed layout, so onDraw skips the title.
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
        if (changed) {
            laidOut = true;
        }
        // padding is ignored

        int left;
        int top = extraTopMargin;

        // Align the title to the right edge
        left = getMeasuredWidth() - getChildWidthWithMargins(titleView);

        layoutChild(titleView, left, top);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height starts at the gap. For example, a gap of 20 plus a title of 60 with margins
        // gives a measured height of 80.
        int contentHeight = extraTopMargin;

        int textWidthSpec;

        // Request measurement of child views
        textWidthSpec = getPaddingLeft() + getPaddingRight();
        // extraTopMargin is also passed as the vertical space already taken when the title is
        // measured.
        measureChild(titleView, widthMeasureSpec, textWidthSpec, heightMeasureSpec, extraTopMargin);
        contentHeight += getChildHeightWithMargins(titleView);

        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), contentHeight);
    }

    public void setExtraTopMargin(int extraTopMargin) {
        this.extraTopMargin = extraTopMargin;
        // Requests a new measure and layout pass so the size and the title position follow the
        // new value.
        requestLayout();
        invalidate();
    }
}
