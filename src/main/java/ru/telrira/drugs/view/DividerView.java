/*
 * Draws a one-dp horizontal line in the theme background colour, with a compact variant that adds
 * 8dp above and below it. The line is a child view that is measured, placed at the top-left and
 * drawn by hand through the LayoutHelperView helpers. Drawing is held back until a layout pass
 * with a change has run.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class DividerView extends LayoutHelperView {

    /**
     * Fixed at construction; it only chooses between 8dp and zero vertical margins for the line.
     */
    private boolean compact = false;
    /**
     * Set to true by the first onLayout call whose changed flag is set, and never reset
     * afterwards.
     */
    private boolean laidOut = false;
    private View divider;

    public DividerView(Context context, boolean compact) {
        super(context);
        this.compact = compact;

        divider = new View(getContext());
        divider.setBackgroundColor(ThemeResources.getBackgroundColor());
        ViewGroup.MarginLayoutParams lp = new OffsetLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenMetrics.dpToPx(1)
        );
        if (this.compact) {
            lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8));
        } else {
            lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
        }
        divider.setLayoutParams(lp);
    }

    /**
     * Until that first changed layout, this asks for another layout pass and reports false, so
     * onDraw returns without drawing the line.
     */
    protected boolean isLayoutReady() {
        if (!laidOut) {
            requestLayout();
        }
        return laidOut;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Don't attempt to draw child views until layout is complete.
        if (!isLayoutReady()) {
            return;
        }
        super.onDraw(canvas);
        drawChild(divider, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            laidOut = true;
        }
        // padding is ignored

        int left = 0;
        int top = 0;

        layoutChild(divider, left, top);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int contentHeight = 0;

        int textWidthSpec;

        // Request measurement of child view
        textWidthSpec = getPaddingLeft() + getPaddingRight() + ScreenMetrics.dpToPx(32);
        measureChild(divider, widthMeasureSpec, textWidthSpec, heightMeasureSpec, 0);
        contentHeight += getChildHeightWithMargins(divider);

        // The width is the spec's size whatever its mode, and the height is only what the helper
        // reports for the line with its margins.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), contentHeight);
    }

}
