/*
 * Serves as a base View that holds child views without being a ViewGroup. Subclasses keep plain
 * View fields, size them with measureChild and place them with layoutChild, which stores each
 * child's position in its OffsetLayoutParams. drawChild paints each child by translating the
 * canvas to that stored position. Every child passed to these helpers must carry
 * OffsetLayoutParams, since each helper casts to that type; topOffset gives subclasses a vertical
 * starting point for layout.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

public class LayoutHelperView extends View {

    public interface Callback {
        void onAction();
    }

    /**
     * Adds to the margins the absolute position last assigned by layoutChild, which drawChild and
     * getChildBottom read back.
     */
    public static class OffsetLayoutParams
            extends ViewGroup.MarginLayoutParams {
        public int offsetX = 0;
        public int offsetY = 0;

        public OffsetLayoutParams(int width, int height) {
            super(width, height);
        }

        public void setOffset(int x, int y) {
            offsetX = x;
            offsetY = y;
        }
    }

    protected int topOffset;

    protected LayoutHelperView(Context context) {
        super(context);
    }

    /**
     * Builds a child spec from the parent spec, less padding, floored at 0. Example: parent
     * EXACTLY 1080, padding 32 and WRAP_CONTENT give AT_MOST 1048. A fixed child size is always
     * EXACTLY that size, even when it exceeds the space left; any other negative dimension yields
     * size 0 with mode 0, which is UNSPECIFIED.
     */
    public static int makeChildMeasureSpec(int parentSpec, int padding, int childDimension) {
        int originalSpecMode = MeasureSpec.getMode(parentSpec);
        int size = MeasureSpec.getSize(parentSpec) - padding;
        size = Math.max(0, size);

        int specMode = 0;
        int resultSize = 0;

        switch (originalSpecMode) {
            case MeasureSpec.EXACTLY:
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    specMode = MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    resultSize = size;
                    specMode = MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    resultSize = size;
                    specMode = MeasureSpec.AT_MOST;
                }
                break;
            case MeasureSpec.AT_MOST:
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    specMode = MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    resultSize = size;
                    specMode = MeasureSpec.AT_MOST;
                } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    resultSize = size;
                    specMode = MeasureSpec.AT_MOST;
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    specMode = MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    resultSize = size;
                    specMode = MeasureSpec.UNSPECIFIED;
                } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    resultSize = size;
                    specMode = MeasureSpec.UNSPECIFIED;
                }
                break;
        }
        return MeasureSpec.makeMeasureSpec(resultSize, specMode);
    }

    /**
     * Adds the margins to the given origin before placing the child: origin (0, 10) with 16 px
     * margins puts the child at (16, 26). The result is stored for drawing; a null child is
     * ignored.
     */
    public static void layoutChild(View child, int x, int y) {
        if (child == null) return;

        OffsetLayoutParams params = (OffsetLayoutParams) child.getLayoutParams();
        x += params.leftMargin;
        y += params.topMargin;
        params.setOffset(x, y);
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
    }

    /**
     * Reads the position stored by the last layoutChild, so it is valid only after layout; it
     * returns 0 for null or GONE children.
     */
    public static int getChildBottom(View child) {
        if (child == null || child.getVisibility() == View.GONE) {
            return 0;
        }
        OffsetLayoutParams lp = (OffsetLayoutParams) child.getLayoutParams();
        return lp.offsetY + child.getMeasuredHeight() + lp.bottomMargin;
    }

    /**
     * Valid only after the child is measured; it returns 0 for null or GONE children, so they take
     * no space.
     */
    public static int getChildHeightWithMargins(View child) {
        if (child == null || child.getVisibility() == View.GONE) {
            return 0;
        }
        OffsetLayoutParams lp = (OffsetLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    public static int getChildWidthWithMargins(View child) {
        if (child == null || child.getVisibility() == View.GONE) {
            return 0;
        }

        OffsetLayoutParams lp = (OffsetLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    /**
     * The child's bounds come from layoutChild in this view's coordinates, so they mark the exact
     * area to redraw.
     */
    protected void invalidateChild(View child) {
        if (child != null) {
            int left = child.getLeft();
            int top = child.getTop();
            int right = child.getRight();
            int bottom = child.getBottom();
            invalidate(left, top, right, bottom);
        }
    }

    /**
     * widthUsed and heightUsed are subtracted from the parent size as padding before the child's
     * own layout width and height apply.
     */
    protected void measureChild(View child, int parentWidthMeasureSpec, int widthUsed,
                                int parentHeightMeasureSpec, int heightUsed) {
        OffsetLayoutParams lp = (OffsetLayoutParams) child.getLayoutParams();

        int childWidthMeasureSpec = makeChildMeasureSpec(parentWidthMeasureSpec,
                widthUsed, lp.width);
        int childHeightMeasureSpec = makeChildMeasureSpec(parentHeightMeasureSpec,
                heightUsed, lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Skips children that are INVISIBLE as well as GONE; save/restore keeps the translation from
     * affecting later drawing.
     */
    public void drawChild(View child, Canvas canvas) {
        if (child != null && canvas != null) {
            if (child.getVisibility() != View.VISIBLE)
                return;

            OffsetLayoutParams lp = (OffsetLayoutParams) child.getLayoutParams();
            canvas.save();
            canvas.translate(lp.offsetX, lp.offsetY);
            child.draw(canvas);
            canvas.restore();
        }
    }
}
