/*
 * Draws a drug row as one custom view: bind stores the reference and last-row flags, builds the
 * text of the section, name and price line, and asks for a new layout. onMeasure makes the view as
 * tall as the section title plus a row of at least 64dp, onLayout places each child inside that
 * height, and onDraw paints the children and, for reference drugs, the mark. Drawing waits until
 * onLayout has run once with changed set.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

/**
 * Drug row of the lists: an optional section title above, a letter badge, the name, an optional
 * price line, the reference mark at the right for reference drugs and a bottom divider that the
 * last row of a list or group leaves out.
 */
public class DrugListItemView extends LayoutHelperView {

    private TextLayoutView sectionView;
    private DrugIconView iconView;
    private TextLayoutView titleView;
    private TextLayoutView subtitleView;
    private View divider;
    private Drawable referenceIcon;

    private boolean isReference = false;
    private boolean isLast = false;
    /**
     * Stays false until onLayout runs with changed set; until then onDraw paints nothing.
     */
    private boolean laidOut = false;

    private int iconSize = ScreenMetrics.dpToPx(40);
    private int referenceIconSize = ScreenMetrics.dpToPx(24);
    /**
     * The start of the name column, level with the divider's left margin: 16dp margin plus the
     * 40dp badge plus a 16dp gap.
     */
    private int textStart = ScreenMetrics.dpToPx(72);

    public DrugListItemView(Context context) {
        super(context);

        sectionView = new TextLayoutView(getContext());
        sectionView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        OffsetLayoutParams lp = new OffsetLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(20), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(4));
        sectionView.setLayoutParams(lp);

        iconView = new DrugIconView(getContext());
        lp = new OffsetLayoutParams(iconSize, iconSize);
        lp.setMargins(ScreenMetrics.dpToPx(16), 0, 0, 0);
        iconView.setLayoutParams(lp);

        titleView = new TextLayoutView(getContext());
        lp = new OffsetLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(16), 0);
        titleView.setLayoutParams(lp);

        subtitleView = new TextLayoutView(getContext());
        lp = new OffsetLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, ScreenMetrics.dpToPx(2), ScreenMetrics.dpToPx(16), 0);
        subtitleView.setLayoutParams(lp);

        divider = new View(getContext());
        lp = new OffsetLayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(1));
        lp.setMargins(textStart, 0, 0, 0);
        divider.setLayoutParams(lp);

        // Loaded once per view and only drawn in onDraw when the row is a reference drug.
        referenceIcon = getContext().getResources().getDrawable(R.drawable.vector_is_reference_24px);

        setBackgroundResource(ScreenMetrics.rippleResourceId);
        setClickable(true);
    }

    /**
     * section: title shown above the row, none when empty. iconId: text the letter badge takes its
     * letter and colour from. subtitle: price line, none when empty. isLast: no divider under the
     * row.
     */
    public void bind(String section, String title, String iconId, String subtitle, boolean isReference, boolean isLast) {
        this.isReference = isReference;
        this.isLast = isLast;

        // Colours and sizes are re-applied on each bind, so a recycled row picks up the current
        // theme and text size.
        sectionView.setTextColor(ThemeResources.getFixedColor());
        sectionView.setTextSize(PrefsManager.getChatTextSize());
        titleView.setTextColor(ThemeResources.getShadowColor());
        titleView.setTextSize(PrefsManager.getChatTextSize() + 2);
        subtitleView.setTextColor(ThemeResources.getStrokeColor());
        subtitleView.setTextSize(PrefsManager.getChatTextSize() - 2);
        divider.setBackgroundColor(ThemeResources.getBackgroundColor());

        if (TextUtils.isEmpty(section)) {
            sectionView.setVisibility(GONE);
        } else {
            sectionView.setVisibility(VISIBLE);
            // The section title may use the full screen width, since it sits above the row and not
            // beside the badge.
            sectionView.setTextLayout(section, ScreenMetrics.screenWidth);
        }

        iconView.setId(iconId);

        // The text column starts at 72dp and keeps clear of the reference mark at the right.
        int textWidth = ScreenMetrics.screenWidth - textStart - (isReference ? referenceIconSize + ScreenMetrics.dpToPx(16) : 0);
        // At 3px per dp on a 1080px screen a reference row gets 1080 - 216 - (72 + 48) = 744px,
        // and another row gets 864px.
        titleView.setTextLayout(title, textWidth);

        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setTextLayout(subtitle, textWidth);
        }

        divider.setVisibility(isLast ? GONE : VISIBLE);

        // The new text can change the row height, so layout runs again before the next draw.
        requestLayout();
        invalidate();
    }

    /**
     * Returns whether the view has been laid out at least once, asking for a layout when it has
     * not.
     */
    protected boolean ensureLaidOut() {
        if (!laidOut) {
            requestLayout();
        }
        return laidOut;
    }

    private int getSectionHeight() {
        return getChildHeightWithMargins(sectionView);
    }

    /**
     * Adds 12dp to the name and the price line, which with the name's 12dp top margin keeps space
     * above and below the text.
     */
    private int getTextHeight() {
        return getChildHeightWithMargins(titleView) + getChildHeightWithMargins(subtitleView)
                + ScreenMetrics.dpToPx(12);
    }

    private int getRowHeight() {
        // A row is never shorter than 64dp; a name that wraps to several lines makes it taller.
        return Math.max(ScreenMetrics.dpToPx(64), getTextHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until the first layout the children have no positions, so drawing is skipped.
        if (!ensureLaidOut()) {
            return;
        }
        super.onDraw(canvas);

        drawChild(sectionView, canvas);
        drawChild(iconView, canvas);
        drawChild(titleView, canvas);
        drawChild(subtitleView, canvas);
        drawChild(divider, canvas);

        if (isReference && referenceIcon != null) {
            // The mark is centred in the row below the section title: in a 64dp row it starts 20dp
            // below the section.
            int t = getSectionHeight() + (getRowHeight() - referenceIconSize) / 2;
            // The mark ends 16dp from the right edge, matching the 16dp the text width gave up
            // beside it.
            int l = getMeasuredWidth() - ScreenMetrics.dpToPx(16) - referenceIconSize;
            referenceIcon.setBounds(l, t, l + referenceIconSize, t + referenceIconSize);
            referenceIcon.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            laidOut = true;
        }

        // The section title is placed at the top; it adds no height when empty.
        layoutChild(sectionView, 0, 0);

        int top = getSectionHeight();
        int rowHeight = getRowHeight();

        // The badge is centred in the row: in a 64dp row its 40dp square starts 12dp below the
        // section.
        layoutChild(iconView, 0, top + (rowHeight - iconSize) / 2);

        // The name and the price line are centred together in the row.
        int y = top + (rowHeight - getTextHeight()) / 2;
        layoutChild(titleView, textStart, y);
        layoutChild(subtitleView, textStart, y + getChildHeightWithMargins(titleView));

        // The divider sits on the bottom edge of the measured height, over the row's last pixel
        // line.
        layoutChild(divider, 0, getMeasuredHeight() - getChildHeightWithMargins(divider));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChild(sectionView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChild(iconView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChild(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChild(subtitleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChild(divider, widthMeasureSpec, textStart, heightMeasureSpec, 0);

        // The height comes from the children just measured, so the measure calls must run before
        // it.
        int height = getSectionHeight() + getRowHeight();

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }
}
