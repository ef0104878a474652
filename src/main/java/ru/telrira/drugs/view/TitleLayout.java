/*
 * Frame holding one title TextView, 24 sp and medium weight, with 16 dp side and top margins. set
 * stores the text, and updateTitle shows it or hides the view when it is empty. setExtraTopMargin
 * rebuilds the layout params to push the title further down.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class TitleLayout extends FrameLayout {
    private TextView titleView;
    private String title;

    public TitleLayout(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        titleView = new TextView(getContext());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(ThemeResources.getShadowColor());
        titleView.setTextSize(24);

        LayoutParams headerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        headerLayoutParams.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
        titleView.setLayoutParams(headerLayoutParams);
        titleView.setPadding(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0));
        addView(titleView);
    }

    private void updateTitle() {
        // A null or empty title sets the TextView to GONE, so it takes no space.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void set(String title) {
        this.title = title;
        updateTitle();
    }

    /**
     * i is added to the pixel value of 16 dp, so it is in pixels: at 2x density, i = 10 gives a 42
     * px top margin. The other margins match initViews.
     */
    public void setExtraTopMargin(int i) {
        LayoutParams headerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        headerLayoutParams.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16) + i, ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
        titleView.setLayoutParams(headerLayoutParams);

    }
}
