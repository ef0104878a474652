/*
 * Draws a single line of text, styled and wrapped to the screen width at construction, and sizes
 * itself to that text's height plus margins. The text view starts hidden; callers reach it through
 * getNotActiveTitleView to show it. Drawing is held back until a layout pass has reported a
 * change, tracked by laidOut.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;

public class NotActiveView extends LayoutHelperView {
    private TextLayoutView notActiveTitleView;
    /**
     * Set once a layout pass reports changed=true and never cleared; until then onDraw draws
     * nothing.
     */
    private boolean laidOut = false;

    public NotActiveView(Context context) {
        super(context);
        setupViews();
        notActiveTitleView.setVisibility(View.GONE);
    }

    private void setupViews() {
        notActiveTitleView = new TextLayoutView(getContext());
        notActiveTitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.drug_form_not_active_color));
        notActiveTitleView.setTextSize(16);
        notActiveTitleView.setTypeface(Typeface.create("sans-serif-medium", 0));
        ViewGroup.MarginLayoutParams lp = new OffsetLayoutParams(OffsetLayoutParams.MATCH_PARENT, OffsetLayoutParams.WRAP_CONTENT);
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
        notActiveTitleView.setLayoutParams(lp);

        notActiveTitleView.setPadding(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(8));

        // The text layout is built for the full screen width, not for the width this view is
        // measured to.
        notActiveTitleView.setTextLayout(getContext().getString(R.string.drug_form_not_active_lite), ScreenMetrics.screenWidth);
    }

    protected boolean isContentReady() {
        // Requesting layout here lets a draw that comes before the first layout trigger one, so a
        // later frame can draw.
        if (!laidOut) requestLayout();
        return laidOut;
    }

    public TextLayoutView getNotActiveTitleView() {
        return notActiveTitleView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isContentReady()) return;
        super.onDraw(canvas);
        drawChild(notActiveTitleView, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) laidOut = true;
        layoutChild(notActiveTitleView, 0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = widthMeasureSpec;
        int padding = getPaddingLeft() + getPaddingRight();
        int y = 0;
        measureChild(notActiveTitleView, width, padding, heightMeasureSpec, 0);
        // Height is the text child's height plus its margins only, with no vertical padding of
        // this view; width is taken as the size in the incoming spec.
        y += getChildHeightWithMargins(notActiveTitleView);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), y);
    }
}
