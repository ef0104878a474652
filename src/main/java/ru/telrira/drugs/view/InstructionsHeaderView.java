/*
 * Header row for an instructions section: a title in 20sp medium sans-serif, with a 48dp icon at
 * the end edge of a FrameLayout. The icon shows either an up/down arrow pair or a remove/add pair
 * for the open or closed state. setContent picks the title and the icon pair, then
 * setContentVisible sets the icon for the current state.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class InstructionsHeaderView extends FrameLayout {

    private String title;
    /**
     * Read by setContentVisible, so setContent should be called first; otherwise the arrow pair is
     * used.
     */
    private boolean alternateIcons = false;

    private ImageView iconView;
    private TextView titleView;

    public InstructionsHeaderView(Context context) {
        super(context);

        initTitleView();

        iconView = new ImageView(getContext());
        iconView.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12));

        LayoutParams lp = new LayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        lp.setMargins(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(4), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0));
        // The icon sits at the end edge, inside the 48dp right margin that the title leaves free.
        lp.gravity = Gravity.END;
        iconView.setLayoutParams(lp);
        addView(iconView);

        setBackgroundResource(ScreenMetrics.rippleResourceId);
        setClickable(true);
    }

    private void initTitleView() {
        titleView = new TextView(getContext());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(ThemeResources.getShadowColor());
        titleView.setTextSize(20.0f);

        LayoutParams titleLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The 48dp right margin matches the icon width so the title never runs under the icon.
        titleLp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(12));
        titleView.setLayoutParams(titleLp);
        // This default text remains only until setContent; after that an empty title hides the
        // view.
        titleView.setText(getContext().getString(R.string.instructions_for_use));
        addView(titleView);
    }

    private void updateTitle() {
        // A null or empty title hides the view entirely rather than showing blank space.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
    }

    public void setContent(String title, boolean alternateIcons) {
        this.title = title;
        this.alternateIcons = alternateIcons;
        updateTitle();
    }

    /**
     * true shows the remove or up icon, and false the add or down icon. The tint is applied on
     * each call.
     */
    public void setContentVisible(boolean contentVisible) {
        if (alternateIcons) {
            iconView.setImageResource(contentVisible ? ThemeResources.getRemoveIconRes() : ThemeResources.getAddIconRes());
        } else {
            iconView.setImageResource(contentVisible ? ThemeResources.getArrowUpIconRes() : ThemeResources.getArrowDownIconRes());
        }
        iconView.setColorFilter(ThemeResources.getShadowColor());
    }
}
