/*
 * Full-size panel showing a centered, single-line loading message, with its colors taken from
 * ThemeResources.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class LoadingView extends FrameLayout {

    private TextView messageView;

    public LoadingView(Context context) {
        super(context);
        messageView = new TextView(getContext());
        new TextView(getContext());
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        messageParams.gravity = Gravity.CENTER;
        messageView.setLayoutParams(messageParams);
        // Padding is 16dp at the sides and 8dp top and bottom. With wrap_content size and center
        // gravity, the message stays in the middle of the frame.
        messageView.setPadding(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(16),
                ScreenMetrics.dpToPx(8));
        messageView.setSingleLine(true);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setText(R.string.state_loading);
        addView(messageView);

        // Called last because it styles messageView, which must already exist by then.
        applyColors();
    }
    /**
     * Applies the theme colors once. Nothing here re-runs it when the theme changes.
     */
    private void applyColors() {
        setBackgroundColor(ThemeResources.getBorderColor());
        messageView.setTextColor(ThemeResources.getShadowColor());
    }
}
