/*
 * Displays an HTML snippet as styled text inside a FrameLayout with one TextView child. The child
 * starts out showing the instructions-for-use string. set replaces that text with the parsed HTML,
 * or hides the child when the text is empty.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class HtmlTextView extends FrameLayout {
    private TextView textView;

    private String text;

    public HtmlTextView(Context context) {
        super(context);

        initViews();
    }

    /**
     * The text size is read from PrefsManager only here, so a later change to that preference does
     * not reach a view that already exists.
     */
    private void initViews() {
        textView = new TextView(getContext());
        textView.setTextColor(ThemeResources.getShadowColor());
        textView.setTextSize(PrefsManager.getChatTextSize());
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(12));
        textView.setLayoutParams(lp);
        textView.setText(getContext().getString(R.string.instructions_for_use));
        addView(textView);
    }

    /**
     * Html.fromHtml turns the markup into styled spans. Null or empty input skips parsing and
     * hides the child with GONE.
     */
    private void updateText() {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(VISIBLE);
            textView.setText(Html.fromHtml(text));
        }
    }

    public void set(String text) {
        this.text = text;
        updateText();
    }

}
