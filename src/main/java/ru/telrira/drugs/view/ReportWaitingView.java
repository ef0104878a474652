/*
 * Vertical LinearLayout holding one red-text button with a fixed label, 34dp high, aligned right
 * with 16dp side margins; the button does nothing by itself, and callers get it from the getter to
 * attach behavior.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;

public class ReportWaitingView extends LinearLayout {

    private Button reportButton;

    public ReportWaitingView(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        reportButton = new Button(getContext());
        reportButton.setTextColor(0xFFD50000);
        reportButton.setAllCaps(false);
        reportButton.setText("Ожидание PDF");
        reportButton.setBackgroundResource(R.drawable.button_solid_gray_light);
        reportButton.setPadding(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8));
        LinearLayout.LayoutParams layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenMetrics.dpToPx(34));
        layoutParams1.topMargin = ScreenMetrics.dpToPx(4);
        layoutParams1.bottomMargin = ScreenMetrics.dpToPx(4);
        layoutParams1.rightMargin = ScreenMetrics.dpToPx(16);
        layoutParams1.leftMargin = ScreenMetrics.dpToPx(16);
        layoutParams1.gravity = Gravity.RIGHT;
        reportButton.setLayoutParams(layoutParams1);
        addView(reportButton);
    }

    /**
     * Returns the button created in the constructor; the same instance is returned on every call.
     */
    public Button getReportAddingInstructionButton() {
        return reportButton;
    }
}
