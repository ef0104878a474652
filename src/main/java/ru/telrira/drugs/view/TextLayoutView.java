/*
 * Draws text from a prebuilt android.text.Layout instead of a TextView, and reports taps on
 * HighlightableUrlSpan links. Callers pick a layout mode: unwrapped, wrapped to a width, centred,
 * or ellipsized. The width they pass is reduced by this view's padding and margins. onMeasure
 * sizes the view to the layout, and onDraw paints it after offsetting by the padding. Every
 * invalidate is also forwarded to a weakly held listener, so a parent that draws this view itself
 * can redraw.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

/**
 * Вьюшка, рисующая текст через Layout, с поддержкой нажатий на ссылки
 */
public class TextLayoutView extends View {

    /**
     * Only a weak reference is kept, so the listener's owner must keep its own reference for
     * notifications to arrive.
     */
    private WeakReference<InvalidateListener> invalidateListenerRef;
    public TextPaint textPaint;
    private Layout layout;
    private LinkClickListener l;
    private boolean ignoreTouchEvents = false;
    /**
     * Starts at 16sp in pixels and is updated by setTextSize. Layouts read textPaint, not this
     * field.
     */
    public float textSize = ScreenMetrics.spToPx(getResources(), 16);
    /**
     * Set to centre only by setTextAligned and setTextAndMeasureWidth, and never set back in this
     * class, so later layouts stay centred.
     */
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

    public TextLayoutView(Context context) {
        super(context);

        initPaint();
    }

    /**
     * Subtracts padding and, for margin layout params, both horizontal margins. Example: 1080 px
     * with no padding and 48 px margins on each side gives 984. The result can be negative, and
     * callers clamp it to 0.
     */
    private int getAvailableWidth(int measuredWidth) {
        int width = measuredWidth - getPaddingLeft() - getPaddingRight();
        if(getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)getLayoutParams();
            width -= mlp.leftMargin + mlp.rightMargin; // учитываем и левый, и правый отступы
        }
        return width;
    }

    /**
     * The layout width is the desired width of the whole text, so lines break only at explicit
     * newlines.
     */
    private Layout createLayout(CharSequence text) {
        if(text == null) {
            text = "";
        }
        return new StaticLayout(text, textPaint,
                (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)),
                alignment, 1.0f, 0.0f, false);
    }

    private Layout createFittedLayout(CharSequence text, int width) {
        if(text == null) {
            text = "";
        }
        // Caps the width at the available width so long text wraps. Example: 500 px of text in 300
        // px wraps at 300. 200 px of text stays at 200 px, unless centred, when it widens to 300
        // so it centres across the full space.
        int layoutWidth = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint));
        layoutWidth = Math.min(width, layoutWidth);

        if(alignment == Layout.Alignment.ALIGN_CENTER && layoutWidth < width) {
            layoutWidth = width;
        }

        return new StaticLayout(text, 0, text.length(), textPaint, layoutWidth, alignment, 1.0f, 0.0f, false);
    }

    private Layout createEllipsizedLayout(CharSequence text, int width, TextUtils.TruncateAt mode) {
        if(text == null) {
            text = "";
        }
        CharSequence ellipsizedText = text;
        // The desired width is truncated to int before the comparison, so ellipsizing happens only
        // when the text is wider by at least a whole pixel. A non-positive width is passed as 0.
        if((int)Layout.getDesiredWidth(text, textPaint) > width) {
            ellipsizedText = TextUtils.ellipsize(text, textPaint, width <= 0 ? 0 : width, mode);
        }
        // The layout is exactly as wide as the ellipsized text, which is what
        // setTextAndMeasureWidth returns.
        return new StaticLayout(ellipsizedText, textPaint, (int) Math.ceil(Layout.getDesiredWidth(ellipsizedText, textPaint)),
                alignment, 1.0f, 0.0f, false);
    }

    private void initPaint() {
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.linkColor = ScreenMetrics.getAccentColor();
        // Colour and size come from the theme and a 16sp default; callers change them through the
        // setters below.
        textPaint.setTextSize(ScreenMetrics.spToPx(getResources(), 16));
        textPaint.setColor(ThemeResources.getShadowColor());
    }

    public void applyBoldTypeface() {
        if(textPaint != null) {
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }
    }

    /**
     * A negative available width is clamped to 0 before the text is wrapped.
     */
    public void setTextLayout(CharSequence text, int measuredWidth) {
        int width = getAvailableWidth(measuredWidth);
        if(width < 0) {
            width = 0;
        }

        layout = createFittedLayout(text, width);

        requestLayout();
    }

    public void setEllipsizedText(CharSequence text, int measuredWidth, TextUtils.TruncateAt mode) {
        int width = getAvailableWidth(measuredWidth);
        if(width < 0) {
            width = 0;
        }

        layout = createEllipsizedLayout(text, width, mode);

        requestLayout();
    }

    /**
     * centerAlign false keeps whatever alignment was set earlier instead of resetting it.
     */
    public void setTextAligned(CharSequence text, int measuredWidth, boolean centerAlign) {
        int width = getAvailableWidth(measuredWidth);
        if(width < 0) {
            width = 0;
        }

        if(centerAlign) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        }

        layout = createFittedLayout(text, width);

        requestLayout();
    }

    /**
     * Меняет текст, обрезая его по доступной ширине, и возвращает ширину получившегося лейаута
     */
    public int setTextAndMeasureWidth(CharSequence text, int measuredWidth, boolean centerAlign) {
        int width = getAvailableWidth(measuredWidth);

        if(width < 0) {
            width = 0;
        }

        if(centerAlign) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        }

        layout = createEllipsizedLayout(text, width, TextUtils.TruncateAt.END);

        requestLayout();
        // Returns the width of the ellipsized text, or less than the available width when the text
        // fits.
        return layout.getWidth();
    }

    /**
     * Returns 0 when there is no layout or when the lookup throws.
     */
    public int getLastLineWidth() {
        try {
            return layout != null ? (int)layout.getLineWidth(layout.getLineCount() - 1) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public Layout getLayout() {
        return layout;
    }

    public int getLineCount() {
        try {
            return layout != null ? layout.getLineCount() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Forwards the redraw to the listener after the normal invalidation. A cleared or missing
     * listener is skipped.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        if(invalidateListenerRef != null && invalidateListenerRef.get() != null) {
            invalidateListenerRef.get().onInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        if(layout != null) {
            // The layout is drawn after offsetting by the top-left padding, matching the padding
            // subtracted from touch coordinates.
            canvas.translate(getPaddingLeft(), getPaddingTop());
            layout.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void onMeasure(int wSpecLast, int hSpecLast) {
        // The measure specs are ignored: the size is the layout plus padding, or 0×0 when there is
        // no layout.
        int width = 0;
        int height = 0;

        if(layout != null) {
            width = layout.getWidth() + getPaddingLeft() + getPaddingRight();
            height = layout.getHeight() + getPaddingTop() + getPaddingBottom();
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down, up and cancel are examined, and only when the text is a
        // SpannableStringBuilder, which DrugInfoItemView supplies.
        if(layout != null && !ignoreTouchEvents) {
            if((event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_DOWN ||
                    event.getAction() == MotionEvent.ACTION_CANCEL)
                    && layout.getText() instanceof SpannableStringBuilder) {
                try {
                    // Converts the touch point to layout coordinates by removing padding and
                    // translation, then maps it to a line and a character offset.
                    int x = (int) (event.getX() - getPaddingLeft() - ViewCompat.getTranslationX(this));
                    int y = (int) (event.getY() - getPaddingTop() - ViewCompat.getTranslationY(this));
                    int line = layout.getLineForVertical(y);
                    int offset = layout.getOffsetForHorizontal(line, x);

                    SpannableStringBuilder buffer = (SpannableStringBuilder) layout.getText();

                    int linkLength = buffer.length();
                    HighlightableUrlSpan[] links = buffer.getSpans(0, linkLength, HighlightableUrlSpan.class);

                    // On cancel, every link is unhighlighted and the loop continues. Otherwise the
                    // first link whose range contains the offset is handled. The end bound is
                    // inclusive, so the position just after a link still counts as that link.
                    for (final HighlightableUrlSpan link : links) {
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            link.setHighlighted(false);
                        }
                        else if (offset >= buffer.getSpanStart(link) && offset <= buffer.getSpanEnd(link)) {
                            // A link is highlighted on down and cleared on up. The click is
                            // reported on up, and only when a listener is set.
                            link.setHighlighted(event.getAction() == MotionEvent.ACTION_DOWN);
                            if (event.getAction() == MotionEvent.ACTION_UP && l != null) {
                                l.onLinkClick(link.getURL());
                            }
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // возвращаем true, чтобы не триггерить OnClick родительской области
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
        }

        // Moves, unmatched ups, and every event while touches are ignored or there is no layout,
        // fall through to default handling. Consuming down is what makes the later up arrive here.
        return super.onTouchEvent(event);
    }

    public void setIgnoreTouchEvents(boolean ignoreTouchEvents) {
        this.ignoreTouchEvents = ignoreTouchEvents;
    }

    public void setInvalidateListener(InvalidateListener l) {
        invalidateListenerRef = new WeakReference<>(l);
    }

    public void setListener(LinkClickListener l) {
        this.l = l;
    }

    public void setStrikeThru(boolean strikeThrough) {
        if(textPaint != null) {
            textPaint.setStrikeThruText(strikeThrough);
        }
    }

    /**
     * Builds an unwrapped layout as wide as the text itself.
     */
    public void setText(CharSequence text) {
        layout = createLayout(text);

        requestLayout();
    }

    public void setTextColor(int textColor) {
        textPaint.setColor(textColor);

        invalidate();
    }

    /**
     * Only layouts built after this call use the new size, so it must come before the setText
     * variants.
     */
    public void setTextSize(int textSizeSp) {
        textSize = ScreenMetrics.spToPx(getResources(), textSizeSp);

        textPaint.setTextSize(textSize);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    public interface InvalidateListener {
        void onInvalidate();
    }

    public interface LinkClickListener {
        void onLinkClick(String url);
    }
}
