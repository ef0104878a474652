/*
 * Shows one block of text in a TextLayoutView, with a 1dp divider at its bottom, as a clickable
 * view built on LayoutHelperView's manual child handling. setContent gives the text a width of
 * screen width minus 16dp and requests layout. onMeasure sizes the block to the text plus its
 * margins, and onLayout places the text at topOffset and the divider at the bottom. onDraw paints
 * nothing until a layout pass has reported a change, and leaves out the divider when hideDivider
 * is set.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class TextBlockView extends LayoutHelperView {

    /**
     * Set by the first onLayout that reports a change and never cleared afterwards.
     */
    private boolean laidOut = false;
    private View divider;
    private boolean hideDivider;
    private TextLayoutView textView;
    private SpannableStringBuilder text;
    
    public TextBlockView(Context context) {
        super(context);
        // A full-width strip 1dp tall in the background color, inset 16dp from the left.
        divider = new View(getContext());
        divider.setBackgroundColor(ThemeResources.getBackgroundColor());
        OffsetLayoutParams dividerLayoutParams = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenMetrics.dpToPx(1));

        dividerLayoutParams.setMargins(ScreenMetrics.dpToPx(16), 0, 0, 0);
        divider.setLayoutParams(dividerLayoutParams);

        // The ripple background and clickability make the whole block respond to touches.
        setBackgroundResource(ScreenMetrics.rippleResourceId);
        setClickable(true);

        setupTextView();
    }

    private void setupTextView(){
        textView = new TextLayoutView(getContext());
        textView.setTextColor(ThemeResources.getShadowColor());
        textView.setTextSize(PrefsManager.getChatTextSize());
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The later setTextSize call decides the size: the chat text size plus 2.
        textView.setTextSize(PrefsManager.getChatTextSize() + 2);
        OffsetLayoutParams textViewLayoutParams =
                new OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // 16dp on every side; onMeasure adds the top and bottom margins to the block's height.
        textViewLayoutParams.setMargins(ScreenMetrics.dpToPx(16),
                ScreenMetrics.dpToPx(16),
                ScreenMetrics.dpToPx(16),
                ScreenMetrics.dpToPx(16));
        textView.setLayoutParams(textViewLayoutParams);
    }
    
    /**
     * hideDivider is read in onDraw; the wrap width comes from the screen width, not the view's
     * measured width.
     */
    public void setContent(SpannableStringBuilder text, boolean hideDivider) {
        this.text = text;
        this.hideDivider = hideDivider;
        textView.setTextLayout(text, ScreenMetrics.screenWidth - ScreenMetrics.dpToPx(16));

        requestLayout();
    }
    
    /**
     * Requests another layout and reports false until a changed layout has been seen, so onDraw
     * draws nothing before then.
     */
    protected boolean ensureLaidOut() {
        if (!laidOut) {
            requestLayout();
        }
        return laidOut;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (!ensureLaidOut())
            return;

        super.onDraw(canvas);

        drawChild(textView, canvas);

        if (!hideDivider) drawChild(divider, canvas);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed)
            laidOut = true;
        
        // The text's y comes from topOffset, then its 16dp margins are added.
        int childLeft = 0;
        int childTop = topOffset;

        layoutChild(textView, childLeft, childTop);

        childLeft = 0;
        // The divider ends flush with the measured bottom, since its top and bottom margins are 0:
        // its top is height minus 1dp.
        childTop = getMeasuredHeight() - getChildHeightWithMargins(divider);

        layoutChild(divider, childLeft, childTop);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Horizontal padding is subtracted only from the divider's width; the text is measured
        // against the full width.
        int innerWidth = getPaddingLeft() + getPaddingRight();

        measureChild(divider, widthMeasureSpec, innerWidth, heightMeasureSpec, 0);
        measureChild(textView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Height counts only the text and its margins, so the divider is drawn over the text's
        // bottom margin rather than below it.
        int total = 0;
        total += getChildHeightWithMargins(textView);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), total);
    }
}
