/*
 * Shows one row of drug information: HTML text drawn by a TextLayoutView, with an optional 48dp
 * icon view, an optional right arrow drawable and an optional extra drawable painted beside the
 * text. This view measures, lays out and draws its two child views itself through the
 * LayoutHelperView helpers, and the text view reports its redraws back through an invalidate
 * listener. Callers build the row, then call setData, which sets the text margins before
 * rebuilding the text. setAdditionalIcon can be called at any time and is picked up on the next
 * draw.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class DrugInfoItemView extends LayoutHelperView {

    private Drawable additionalIcon;
    private Drawable arrowIcon;
    private ImageView iconView;
    private TextLayoutView contentView;
    private LinkListener linkListener;
    private String htmlText;

    private boolean iconVisible = false;
    private boolean layoutDone = false;
    private boolean hasArrow = false;
    private boolean isFirst;

    /**
     * Pixel sizes fixed at construction: the extra icon is drawn as a 20dp square and the arrow as
     * a 24dp square.
     */
    private int additionalIconSize = ScreenMetrics.dpToPx(20);
    private int arrowSize = ScreenMetrics.dpToPx(24);

    /**
     * Kept in a field because TextLayoutView holds its listener only through a WeakReference;
     * without this strong reference the listener could be collected, and text redraws would stop
     * reaching this row.
     */
    private TextLayoutView.InvalidateListener invalidateListener = new TextLayoutView.InvalidateListener() {
        @Override
        public void onInvalidate() {
            invalidateChild(contentView);
        }
    };

    /**
     * isFirst gives the first row larger vertical margins. linkListener may be null, in which case
     * link taps do nothing.
     */
    public DrugInfoItemView(Context context, boolean isFirst, LinkListener linkListener) {
        super(context);

        this.linkListener = linkListener;
        this.isFirst = isFirst;

        iconView = new ImageView(getContext());
        iconView.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12));
        // A 48dp box with 12dp padding on every side leaves a 24dp area for the image.
        OffsetLayoutParams lp = new OffsetLayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0));
        iconView.setLayoutParams(lp);

        initContentView(isFirst);

        contentView.setTextColor(ThemeResources.getShadowColor());

        setBackgroundResource(ScreenMetrics.rippleResourceId);
        setClickable(true);
    }

    private void initContentView(boolean isFirst) {
        contentView = new TextLayoutView(getContext());
        contentView.setTextColor(ThemeResources.getShadowColor());
        contentView.setTextSize(PrefsManager.getChatTextSize());

        OffsetLayoutParams lp = new OffsetLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // These margins last only until setData, which replaces the params with 20dp or 10dp
        // vertical margins and a right margin that depends on the arrow.
        lp.setMargins(ScreenMetrics.dpToPx(16), isFirst ? ScreenMetrics.dpToPx(24) : ScreenMetrics.dpToPx(10),
                ScreenMetrics.dpToPx(16), isFirst ? ScreenMetrics.dpToPx(24) : ScreenMetrics.dpToPx(10));
        contentView.setLayoutParams(lp);

        contentView.setInvalidateListener(invalidateListener);
        contentView.setListener(new TextLayoutView.LinkClickListener() {
            @Override
            public void onLinkClick(String url) {
                if (linkListener != null) {
                    linkListener.onLinkClick(url);
                }
            }
        });
    }

    /**
     * Hides the text view when htmlText is null or empty and otherwise rebuilds its layout. Icon
     * visibility follows iconVisible, and a layout pass is requested in both cases.
     */
    private void updateContent() {
        if (TextUtils.isEmpty(htmlText)) {
            contentView.setVisibility(GONE);
        } else {
            contentView.setVisibility(VISIBLE);
            // A SpannableStringBuilder is needed because TextLayoutView.onTouchEvent looks for
            // links only when the layout text is of that type.
            SpannableStringBuilder s = new SpannableStringBuilder();
            Spanned response = Html.fromHtml(htmlText);
            s.append(response);

            // поверх каждой ссылки ставим спан, который умеет подсвечиваться при нажатии
            URLSpan[] urls = s.getSpans(0, s.length(), URLSpan.class);
            // TextLayoutView.onTouchEvent searches only for HighlightableUrlSpan, so without this
            // loop the HTML links would be drawn but would not react to taps. Each new span covers
            // exactly the range of the URLSpan it copies and starts unhighlighted.
            for (URLSpan span : urls) {
                HighlightableUrlSpan newSpan = new HighlightableUrlSpan(span.getURL());
                newSpan.setHighlighted(false);
                s.setSpan(newSpan, s.getSpanStart(span), s.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The wrap width is the screen width minus the text view's padding and the margins set
            // in setData, so those params must already be in place.
            contentView.setTextLayout(s, ScreenMetrics.screenWidth);
        }

        if (iconView != null) {
            iconView.setVisibility(iconVisible ? VISIBLE : GONE);
        }
        requestLayout();
    }

    public void setData(boolean iconVisible, String htmlText, boolean hasArrow, boolean isHorizontal) {
        this.iconVisible = iconVisible;
        this.htmlText = htmlText;
        this.hasArrow = hasArrow;

        OffsetLayoutParams lp = new OffsetLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // With an arrow, the right margin is 32dp plus the 24dp arrow, 56dp in total. The arrow
        // occupies width − 36dp to width − 12dp, which leaves a 20dp gap after the text.
        if (this.hasArrow) {
            // The arrow drawable is loaded only here, and onDraw touches it only when hasArrow is
            // true.
            arrowIcon = getContext().getResources().getDrawable(ThemeResources.getArrowRightIconRes());
            lp.setMargins(ScreenMetrics.dpToPx(16), isFirst ? ScreenMetrics.dpToPx(20) : ScreenMetrics.dpToPx(10),
                    ScreenMetrics.dpToPx(32) + arrowSize,
                    isFirst ? ScreenMetrics.dpToPx(20) : ScreenMetrics.dpToPx(10));
        } else {
            lp.setMargins(ScreenMetrics.dpToPx(16), isFirst ? ScreenMetrics.dpToPx(20) : ScreenMetrics.dpToPx(10),
                    ScreenMetrics.dpToPx(16),
                    isFirst ? ScreenMetrics.dpToPx(20) : ScreenMetrics.dpToPx(10));
        }
        contentView.setLayoutParams(lp);

        // This runs after the new params are set because the text wrap width is computed from
        // their margins.
        updateContent();
    }

    /**
     * Returns false until onLayout has reported a change, and requests a layout on each call until
     * then. layoutDone is never cleared afterwards.
     */
    protected boolean ensureLayout() {
        if (!layoutDone) {
            requestLayout();
        }

        return layoutDone;
    }

    public TextLayoutView getContentView() {
        return contentView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!ensureLayout()) {
            return;
        }

        super.onDraw(canvas);

        drawChild(iconView, canvas);
        drawChild(contentView, canvas);

        if (hasArrow) {
            // Centres the arrow vertically 12dp from the right edge. Example: in a row 360dp wide
            // and 60dp high, the arrow spans 324dp–348dp across and 18dp–42dp down.
            int t = (getMeasuredHeight() - arrowSize) / 2;
            int l = getMeasuredWidth() - ScreenMetrics.dpToPx(12) - arrowSize;
            arrowIcon.setBounds(l, t, l + arrowSize, t + arrowSize);
            arrowIcon.draw(canvas);
        }

        if (additionalIcon != null) {
            int t = (getMeasuredHeight() - additionalIconSize) / 2;
            // x is the text view's measured width plus 24dp, and the icon is centred vertically in
            // the row.
            int l = contentView.getMeasuredWidth() + ScreenMetrics.dpToPx(24);
            additionalIcon.setBounds(l, t, l + additionalIconSize, t + additionalIconSize);
            additionalIcon.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            // Drawing stays suppressed until the first layout that reports a change.
            layoutDone = true;
        }

        layoutChild(iconView, 0, 0);
        layoutChild(contentView, 0, 0);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The row height comes only from the text view and its margins. The icon is measured so it
        // has a size to draw at, but it adds nothing to the height, and the width is taken
        // straight from the spec.
        int height = 0;

        measureChild(contentView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        height += getChildHeightWithMargins(contentView);

        measureChild(iconView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    public void setAdditionalIcon(Drawable icon) {
        // The icon is only stored; it appears on the next draw, since no redraw is requested here.
        this.additionalIcon = icon;
    }

    public interface LinkListener {

        void onLinkClick(String url);
    }
}
