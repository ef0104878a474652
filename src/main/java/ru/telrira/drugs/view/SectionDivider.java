/*
 * Reserves a band of vertical space around a one-dp child view that has no background colour set,
 * with 36dp margins above and below it and none at the sides. The child is measured, placed at the
 * origin and drawn by hand through the LayoutHelperView helpers. Drawing is skipped until a
 * changed layout pass has set laidOut.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import ru.telrira.drugs.ScreenMetrics;

public class SectionDivider extends LayoutHelperView {

    private boolean laidOut = false;
    private View divider;

    public SectionDivider(Context context) {
        super(context);

        divider = new View(getContext());
        ViewGroup.MarginLayoutParams lp = new OffsetLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenMetrics.dpToPx(1)
        );
        lp.setMargins(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(36), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(36));
        divider.setLayoutParams(lp);
    }

    /**
     * Until the first changed layout, this requests layout and returns false, so onDraw leaves the
     * child undrawn.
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
        // Readiness comes only from a pass where the bounds changed; the flag is never reset.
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
        textWidthSpec = getPaddingLeft() + getPaddingRight();
        measureChild(divider, widthMeasureSpec, textWidthSpec, heightMeasureSpec, 0);
        contentHeight += getChildHeightWithMargins(divider);

        // The width is the spec's size whatever its mode, and the height is what the helper
        // reports for the child with its margins.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), contentHeight);
    }

}
