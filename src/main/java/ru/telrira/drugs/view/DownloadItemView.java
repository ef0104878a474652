/*
 * A titled PDF row whose state line reads "Скачать", a running download's percent with a cancel
 * hint, or "saved, open". The constructor builds the title, the state line, a progress bar and a
 * divider once, and bind then sets their text, colour, size and visibility for one file.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

/**
 * PDF row: the file title, a state line (download, progress with cancel, saved), a progress bar
 * while the file downloads and a bottom divider that the last row leaves out. The owner handles
 * the click.
 */
public class DownloadItemView extends LinearLayout {

    private TextView titleView;
    private TextView stateView;
    private ProgressBar progressBar;
    private View divider;

    public DownloadItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        titleView = new TextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(16), 0);
        titleView.setLayoutParams(lp);
        addView(titleView);

        stateView = new TextView(getContext());
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(4), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(12));
        stateView.setLayoutParams(lp);
        addView(stateView);

        // The maximum of 100 lets the percent passed to bind go straight into setProgress, so 37
        // fills 37 of 100.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        lp.setMargins(ScreenMetrics.dpToPx(16), 0, ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(12));
        progressBar.setLayoutParams(lp);
        addView(progressBar);

        divider = new View(getContext());
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(1));
        // Only the left margin is set, so the divider starts indented under the text and runs to
        // the right edge.
        lp.setMargins(ScreenMetrics.dpToPx(16), 0, 0, 0);
        divider.setLayoutParams(lp);
        addView(divider);

        // The ripple background and setClickable give the row touch feedback.
        setBackgroundResource(ScreenMetrics.rippleResourceId);
        setClickable(true);
    }

    /**
     * A saved file shows the saved line, a running download its percent and the progress bar,
     * any other file the download line. progress is in percent.
     */
    public void bind(String title, boolean isLocalFileExists, boolean isDownloading, int progress, boolean isLast) {
        // Colours and text sizes are read again on every bind, so a recycled row follows a changed
        // theme or text size preference.
        titleView.setTextColor(ThemeResources.getShadowColor());
        titleView.setTextSize(PrefsManager.getChatTextSize());
        stateView.setTextColor(ThemeResources.getPrimaryColor());
        stateView.setTextSize(PrefsManager.getChatTextSize() - 2);
        divider.setBackgroundColor(ThemeResources.getBackgroundColor());

        titleView.setText(title);
        // A saved file wins even if isDownloading is also true, so the bar never shows for a file
        // already on the device.
        if (isLocalFileExists) {
            stateView.setText("Сохранено на устройстве. Открыть");
            progressBar.setVisibility(GONE);
        } else if (isDownloading) {
            // With progress 37 this reads "Загрузка 37%. Нажмите, чтобы отменить".
            stateView.setText("Загрузка " + progress + "%. Нажмите, чтобы отменить");
            progressBar.setProgress(progress);
            progressBar.setVisibility(VISIBLE);
        } else {
            stateView.setText("Скачать");
            progressBar.setVisibility(GONE);
        }
        divider.setVisibility(isLast ? GONE : VISIBLE);
    }
}
