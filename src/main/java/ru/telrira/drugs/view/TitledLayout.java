/*
 * Shows a single centred title, a TextLayoutView styled from ThemeResources and the chat text size
 * plus 2, which this class measures, positions and draws itself through LayoutHelperView helpers
 * rather than adding it with addView. Drawing is skipped, and a new layout requested, until a
 * layout pass with changed bounds has run.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.ViewGroup;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class TitledLayout extends LayoutHelperView {

    /**
     * Becomes true on the first onLayout call with changed bounds and is never reset.
     */
    private boolean laidOut = false;
    private TextLayoutView titleView;

    public TitledLayout(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {

        titleView = new TextLayoutView(getContext());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(ThemeResources.getShadowColor());
        titleView.setTextSize(PrefsManager.getChatTextSize() + 2);
        // 16 dp side margins count in the centring in onLayout and in the measured size.
        LayoutHelperView.OffsetLayoutParams titleParams = new LayoutHelperView.OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
        titleView.setLayoutParams(titleParams);
        titleView.setPadding(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0));
    }

    // Requests a layout pass until the first changed layout has happened.
    protected boolean isLayoutDone() {
        // Each skipped draw asks for another layout, so drawing starts once a changed layout has
        // happened.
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
        if (!isLayoutDone()) {
            return;
        }

        super.onDraw(canvas);
        // The title is drawn explicitly after the base drawing.
        drawChild(titleView, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            laidOut = true;
        }
        // Centres the title with its margins: width 1080 and title plus margins 600 gives x = 240;
        // the title always sits at top 0.
        int x = (getMeasuredWidth() - LayoutHelperView.getChildWidthWithMargins(titleView)) / 2;
        LayoutHelperView.layoutChild(titleView, x, 0);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measurement is overridden below: width comes from the spec size, and height is
        // the title's height with margins only, the horizontal padding passed as space already
        // used.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = 0;
        int w = getPaddingLeft() + getPaddingRight();
        measureChild(titleView, widthMeasureSpec, w, heightMeasureSpec, 0);
        height += getChildHeightWithMargins(titleView);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }
}
