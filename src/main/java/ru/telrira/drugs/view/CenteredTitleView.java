/*
 * Shows one centred heading inside a FrameLayout. The constructor builds a single TextView child,
 * and set stores the string and switches that child between hidden and shown. getTitleView hands
 * the child out for further styling, and setExtraTopMargin replaces its layout params to push it
 * further down.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class CenteredTitleView extends FrameLayout {
    private TextView titleView;

    private String text;

    public CenteredTitleView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Builds a 24sp medium-weight label that spans the parent width and centres its lines. It has
     * 16dp side and top margins and no bottom margin, and is attached as the only child.
     */
    private void initViews() {
        titleView = new TextView(getContext());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(ThemeResources.getShadowColor());
        titleView.setTextSize(24);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(lp);
        titleView.setPadding(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0));
        addView(titleView);
    }

    /**
     * Null and empty text both hide the label with GONE, so it takes no space; any other text
     * makes it visible before the new text is applied.
     */
    private void updateText() {
        if (TextUtils.isEmpty(text)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);

            titleView.setText(text);
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void set(String text) {
        this.text = text;
        updateText();
    }

    /**
     * The argument is added in raw pixels to the converted 16dp. For example, if dpToPx(16)
     * returns 32, then top 10 gives a 42px top margin; the side and bottom margins match
     * initViews.
     */
    public void setExtraTopMargin(int top) {
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16) + top, ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
        titleView.setLayoutParams(lp);
    }
}
