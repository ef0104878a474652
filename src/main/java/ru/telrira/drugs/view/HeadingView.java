/*
 * Renders a section heading with one TextLayoutView child and sizes itself to that child. set
 * stores the text, then either hides the child or lays the text out for the screen width, and asks
 * for a new measure and layout pass. onMeasure, onLayout and onDraw then size the child, place it
 * at the origin and draw it through the LayoutHelperView helpers. Drawing waits until a layout
 * pass with a change has set laidOut.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class HeadingView extends LayoutHelperView {

    private TextLayoutView titleView;
    private String text;

    private boolean laidOut = false;

    public HeadingView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Uses 16sp medium weight in the fixed theme colour at full width, with 16dp margins except at
     * the bottom. The child is never passed to addView; onDraw draws it directly.
     */
    private void initViews() {
        titleView = new TextLayoutView(getContext());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(ThemeResources.getFixedColor());
        titleView.setTextSize(16);
        ViewGroup.MarginLayoutParams lp = new OffsetLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
        titleView.setLayoutParams(lp);
        titleView.setPadding(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0));
    }

    /**
     * Null or empty text hides the heading. Other text is laid out against
     * ScreenMetrics.screenWidth. requestLayout runs in both branches because the height changes
     * either way.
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
     * Reports false and requests layout until the first changed layout pass, so onDraw skips the
     * child until then.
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
        // Only a changed pass marks readiness; passes with the same bounds leave the flag as it
        // is.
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

        // The width comes from the spec's size, and the height comes solely from the heading
        // child.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), contentHeight);
    }

    public void set(String text) {
        this.text = text;
        updateText();
    }
}
