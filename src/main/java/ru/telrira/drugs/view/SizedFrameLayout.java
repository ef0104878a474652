/*
 * Frame with a fixed light background whose height is always size dp plus 24 dp above and below,
 * whatever the parent offers, while width follows the spec; for example, size 48 gives 96 dp.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import ru.telrira.drugs.ScreenMetrics;

public class SizedFrameLayout extends FrameLayout {
    private int size;

    public SizedFrameLayout(Context context, int size) {
        super(context);
        this.size = size;
        setBackgroundColor(0xffefebe9);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = ScreenMetrics.dpToPx(24) + ScreenMetrics.dpToPx(size) + ScreenMetrics.dpToPx(24);
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height);
    }

    /**
     * Only stores the value; the new height applies at the next measure pass.
     */
    public void setMSize(int i) {
        size = i;
    }
}
