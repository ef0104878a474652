/*
 * Draws a fixed-height history row: an icon at the left, a title to its right and a 1dp divider
 * along the bottom, with ripple feedback and click handling. The constructor builds and styles the
 * three children. onMeasure sizes them but fixes the row at 64dp. onLayout centers the icon and
 * title vertically and pins the divider to the bottom. onDraw paints them through drawChild only
 * after a changed layout pass has been seen.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class HistoryInstructionView extends LayoutHelperView {

    private ImageView iconView;
    private View lineView;
    private TextLayoutView titleView;

    private boolean laidOut = false;

    protected HistoryInstructionView(Context context) {
        super(context);
        iconView = new ImageView(getContext());
        // 12dp padding inside the 48dp box leaves 24dp for the icon image itself.
        iconView.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12),
                ScreenMetrics.dpToPx(12));
        ViewGroup.MarginLayoutParams imageParams = new OffsetLayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        imageParams.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0),
                ScreenMetrics.dpToPx(0));
        iconView.setImageResource(R.drawable.ic_history_black_24dp);
        iconView.setColorFilter(0xff757575);
        iconView.setLayoutParams(imageParams);

        titleView = new TextLayoutView(getContext());
        titleView.setTextColor(0xff212121);
        // With preferences initialized, the title uses a medium typeface two units larger than the
        // chat text size. Otherwise it keeps the default typeface at the plain chat size.
        if (PrefsManager.getInstance().isInitialized()) {
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            titleView.setTextSize(PrefsManager.getChatTextSize() + 2);
        } else {
            titleView.setTextSize(PrefsManager.getChatTextSize());
        }
        ViewGroup.MarginLayoutParams nameParams = new OffsetLayoutParams(-1, -2);
        // The 80dp left margin keeps the title clear of the icon's 16dp margin plus its 48dp
        // width.
        nameParams.setMargins(ScreenMetrics.dpToPx(80), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12),
                ScreenMetrics.dpToPx(16));
        titleView.setLayoutParams(nameParams);
        titleView.setText(getContext().getString(R.string.instructions_for_use));

        lineView = new View(getContext());
        lineView.setBackgroundColor(ThemeResources.getBackgroundColor());
        ViewGroup.MarginLayoutParams lp = new OffsetLayoutParams(-1, ScreenMetrics.dpToPx(1));
        // Same 80dp inset as the title, so the divider starts under the text rather than under the
        // icon.
        lp.setMargins(ScreenMetrics.dpToPx(80), 0, 0, 0);
        lineView.setLayoutParams(lp);

        setBackgroundResource(ScreenMetrics.rippleResourceId);
        setClickable(true);
    }

    // Requests a layout until the first changed layout pass has happened
    protected boolean checkLaidOut() {
        if (!laidOut) {
            requestLayout();
        }
        return laidOut;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public View getLineView() {
        return lineView;
    }

    public TextLayoutView getTitleView() {
        return titleView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Returns without drawing anything, background included, until a layout pass with changed
        // set has run.
        if (!checkLaidOut()) {
            return;
        }
        super.onDraw(canvas);
        drawChild(iconView, canvas);
        drawChild(titleView, canvas);
        drawChild(lineView, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            laidOut = true;
        }
        // The offset is half the spare height: in a 64dp row, a 48dp icon with no vertical margins
        // is placed 8dp down.
        layoutChild(iconView,
                0,
                ((b - t) - getChildHeightWithMargins(iconView)) / 2);
        layoutChild(titleView,
                0,
                ((b - t) - getChildHeightWithMargins(titleView)) / 2);
        // The offset is the row height minus the divider's height with margins, so in a 64dp row a
        // 1dp divider starts at 63dp.
        layoutChild(lineView,
                0,
                ((b - t) - getChildHeightWithMargins(lineView)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // height accumulates the space already taken by earlier children and is passed to
        // measureChild as used height. It does not decide the final size.
        int height = 0;
        int width = getPaddingLeft() + getPaddingRight();

        measureChild(titleView, widthMeasureSpec, width, heightMeasureSpec, height);
        height += getChildHeightWithMargins(titleView);

        measureChild(lineView, widthMeasureSpec, width, heightMeasureSpec, height);
        height += getChildHeightWithMargins(lineView);

        measureChild(iconView, widthMeasureSpec, width, heightMeasureSpec, height);

        // The row height is always 64dp, whatever the children measured.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ScreenMetrics.dpToPx(64));
    }
}
