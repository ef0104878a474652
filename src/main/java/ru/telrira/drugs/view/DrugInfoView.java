/*
 * Shows an instructions heading and an HTML body, with an arrow icon at the top right and a 48 dp
 * tap strip across the top. All four children are measured, placed and drawn by this class through
 * LayoutHelperView's helpers. setData stores the texts and flags, and refreshViews rebuilds both
 * text layouts and the visibility of each part. onMeasure stacks heading and body, and onDraw
 * paints the children only once a layout has happened. setContentVisible shows or hides the body
 * and swaps the icon between arrow and add/remove styles.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class DrugInfoView extends LayoutHelperView {
    private TextLayoutView instructionsView;
    private TextLayoutView htmlView;
    private NotifyingView clickableView;
    private ImageView arrowView;
    private String plainText;
    private String htmlText;
    private boolean expanded = false;
    private boolean compact = false;
    private OnLinkClickListener linkListener;
    /**
     * This view's onDraw paints its children, so a redraw request from the body text is passed up
     * as invalidateChild.
     */
    private TextLayoutView.InvalidateListener invalidateListener = new TextLayoutView.InvalidateListener() {
        @Override
        public void onInvalidate() {
            invalidateChild(htmlView);
        }
    };
    private boolean topSpaced = true;
    private boolean bulleted = false;
    /**
     * Set by the first onLayout that reports a change; until then onDraw draws nothing.
     */
    private boolean laidOut = false;

    public DrugInfoView(Context context, OnLinkClickListener listener) {
        super(context);
        linkListener = listener;

        // Any change the tap strip reports redraws this view, which paints the strip itself.
        clickableView = new NotifyingView(getContext(), new NotifyingView.OnChangeListener() {
            @Override
            public void onChanged() {
                invalidate();
            }
        });
        clickableView.setLayoutParams(
                new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(48)));

        arrowView = new ImageView(getContext());
        arrowView.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12));
        // A 48 dp square with 12 dp padding on every side leaves a 24 dp area for the icon.
        ViewGroup.MarginLayoutParams params = new OffsetLayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        params.setMargins(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0));
        arrowView.setLayoutParams(params);

        initInstructionsView();
        initHtmlView();
        htmlView.setTextColor(ThemeResources.getShadowColor());
    }

    private void initHtmlView() {
        htmlView = new TextLayoutView(getContext());
        htmlView.setTextColor(ThemeResources.getShadowColor());
        htmlView.setTextSize(PrefsManager.getChatTextSize());
        ViewGroup.MarginLayoutParams params = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8));
        htmlView.setLayoutParams(params);
        htmlView.setInvalidateListener(invalidateListener);
        htmlView.setListener(new TextLayoutView.LinkClickListener() {
            @Override
            public void onLinkClick(String s) {
                if (linkListener != null) {
                    linkListener.onLinkClick(s);
                }
            }
        });
    }

    private void initInstructionsView() {
        instructionsView = new TextLayoutView(getContext());
        instructionsView.setTextColor(ThemeResources.getPrimaryColor());
        instructionsView.setTextSize(PrefsManager.getChatTextSize());
        ViewGroup.MarginLayoutParams params = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(80), ScreenMetrics.dpToPx(16));
        instructionsView.setLayoutParams(params);
        // Placeholder heading: refreshViews replaces it with plainText or hides the view.
        instructionsView.setText(getContext().getString(R.string.instructions_for_use));
    }

    private void refreshViews() {
        // An empty or null text hides its view.
        if (TextUtils.isEmpty(plainText)) {
            instructionsView.setVisibility(View.GONE);
        } else {
            instructionsView.setVisibility(View.VISIBLE);
            // Both texts are laid out against the full screen width, not the measured width.
            instructionsView.setTextLayout(plainText, ScreenMetrics.screenWidth);
        }
        if (TextUtils.isEmpty(htmlText)) {
            htmlView.setVisibility(View.GONE);
        } else {
            htmlView.setVisibility(View.VISIBLE);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // With bulleted set, a bullet entity and three spaces are put before the HTML before
            // it is parsed.
            sb.append(Html.fromHtml((bulleted ? "<span>&#8226;</span>   " : "") + htmlText));
            // Each link parsed from the HTML gets an unhighlighted HighlightableUrlSpan with the
            // same URL over the same range.
            URLSpan[] spans = sb.getSpans(0, sb.length(), URLSpan.class);
            for (URLSpan span : spans) {
                HighlightableUrlSpan span2 = new HighlightableUrlSpan(span.getURL());
                span2.setHighlighted(false);
                sb.setSpan(span2, sb.getSpanStart(span), sb.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            htmlView.setTextLayout(sb, ScreenMetrics.screenWidth);
        }
        // The arrow and the tap strip are shown only in the expanded form.
        if (arrowView != null)
            arrowView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (clickableView != null)
            clickableView.setVisibility(expanded ? View.VISIBLE : View.GONE);

        // Both values of topSpaced give 12 dp, so these margins are always 16, 12, 80 and 16 dp,
        // which keeps the heading clear of the arrow at the top right.
        ViewGroup.MarginLayoutParams params = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                ScreenMetrics.dpToPx(16),
                topSpaced ? ScreenMetrics.dpToPx(12) : ScreenMetrics.dpToPx(12),
                ScreenMetrics.dpToPx(80),
                ScreenMetrics.dpToPx(16));
        instructionsView.setLayoutParams(params);
        invalidate();
    }

    public void setData(boolean expanded, String plainText, String htmlText, boolean compact, boolean topSpaced, boolean bulleted) {
        this.compact = compact;
        this.expanded = expanded;
        this.plainText = plainText;
        this.htmlText = htmlText;
        this.topSpaced = topSpaced;
        this.bulleted = bulleted;
        // compact makes the whole view a clickable ripple target; a later call with false does not
        // undo it.
        if (compact) {
            setClickable(true);
            setBackgroundResource(ScreenMetrics.rippleResourceId);
        }
        refreshViews();
    }

    /**
     * Returns whether a layout has happened, and requests one if it has not.
     */
    protected boolean ensureLaidOut() {
        if (!laidOut) {
            requestLayout();
        }
        return laidOut;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public View getClickableView() {
        return clickableView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!ensureLaidOut()) {
            return;
        }
        super.onDraw(canvas);
        drawChild(clickableView, canvas);
        drawChild(arrowView, canvas);
        drawChild(instructionsView, canvas);
        drawChild(htmlView, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // laidOut only latches on a pass with changed bounds, and nothing resets it.
        if (changed) {
            laidOut = true;
        }
        // Places the arrow flush with the right edge: the view width minus the arrow's width and
        // margins, for example 1080 - 144 = 936 px at 3x density.
        layoutChild(arrowView, right - left - getChildWidthWithMargins(arrowView), 0);
        layoutChild(instructionsView, 0, 0);
        // The body starts at the heading's bottom, so the two stack.
        layoutChild(htmlView, 0, getChildBottom(instructionsView));
        // The tap strip overlaps the heading at the top.
        layoutChild(clickableView, 0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is the heading plus the body, each with margins. The arrow and tap strip are
        // measured but overlap and add no height.
        int height = 0;
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        // Only the heading is measured with the horizontal padding taken off.
        measureChild(instructionsView, widthMeasureSpec, horizontalPadding, heightMeasureSpec, height);
        height += getChildHeightWithMargins(instructionsView);
        measureChild(htmlView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        height += getChildHeightWithMargins(htmlView);
        measureChild(arrowView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChild(clickableView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Width is always the spec size, whatever the mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setContentClickable(boolean clickable) {
    }

    public void setContentVisible(boolean visible) {
        // The body shows only when asked and when it has text. Compact views use add/remove icons;
        // other views use arrow up/down.
        htmlView.setVisibility(visible && !TextUtils.isEmpty(htmlText) ? View.VISIBLE : View.GONE);
        if (compact) {
            arrowView.setImageResource(visible ? ThemeResources.getRemoveIconRes() : ThemeResources.getAddIconRes());
        } else {
            arrowView.setImageResource(visible ? ThemeResources.getArrowUpIconRes() : ThemeResources.getArrowDownIconRes());
        }
        requestLayout();
    }

    public interface OnLinkClickListener {
        void onLinkClick(String url);
    }
}
