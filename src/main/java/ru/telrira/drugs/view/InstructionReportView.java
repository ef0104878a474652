/*
 * Builds a vertical panel for a drug whose instruction is not yet available, stacking children in
 * the order they are added. From top to bottom: a divider, a title and subtitle saying the
 * instruction awaits adding, a button asking for it sooner by push notification, and a hidden
 * divider. Below those come a prompt to show the instruction on a website and a button labelled
 * ГРЛС. No listeners or visibility changes are set here. The getters hand these children to the
 * owning code, which wires the actions and switches states.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class InstructionReportView extends LinearLayout {

    private View topDivider;
    private TextView reportTitleView;
    private TextView reportSubtitleView;
    private Button reportAddingInstructionButton;
    private View waitingLineView;
    private TextView titleView;
    private Button grlsButton;
    
    public InstructionReportView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Every color is read from ThemeResources once, here in the constructor, so a later theme
        // change does not recolor this view.
        topDivider = new View(getContext());
        topDivider.setBackgroundColor(ThemeResources.getBackgroundColor());
        LayoutParams topDividerParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(1)
        );
        // Gives a 1dp full-width line inset 16dp from each side, matching the side margins of
        // every other child.
        topDividerParams.rightMargin = ScreenMetrics.dpToPx(16);
        topDividerParams.leftMargin = ScreenMetrics.dpToPx(16);
        topDivider.setLayoutParams(topDividerParams);
        addView(topDivider);

        reportTitleView = new TextView(getContext());
        reportTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        reportTitleView.setTextColor(ThemeResources.getShadowColor());
        reportTitleView.setText("Инструкция ожидает добавления");
        reportTitleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The view spans the full width, so setGravity is what actually centers the text lines
        // inside it.
        reportTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams reportTitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The 20dp top margin separates the title from the divider. Margins of neighbouring
        // children add up in a LinearLayout rather than overlapping.
        reportTitleParams.topMargin = ScreenMetrics.dpToPx(20);
        reportTitleParams.bottomMargin = ScreenMetrics.dpToPx(12);
        reportTitleParams.rightMargin = ScreenMetrics.dpToPx(16);
        reportTitleParams.leftMargin = ScreenMetrics.dpToPx(16);
        reportTitleParams.gravity = Gravity.CENTER_HORIZONTAL;
        reportTitleView.setLayoutParams(reportTitleParams);
        addView(reportTitleView);

        // The subtitle may wrap over several lines, because its height is wrap_content and it is
        // not set to a single line.
        final String reportSubtitle = "" +
                "Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении";
        reportSubtitleView = new TextView(getContext());
        reportSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        reportSubtitleView.setTextColor(ThemeResources.getShadowColor());
        reportSubtitleView.setText(reportSubtitle);
        reportSubtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams reportSubtitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        reportSubtitleParams.topMargin = ScreenMetrics.dpToPx(4);
        reportSubtitleParams.bottomMargin = ScreenMetrics.dpToPx(12);
        reportSubtitleParams.rightMargin = ScreenMetrics.dpToPx(16);
        reportSubtitleParams.leftMargin = ScreenMetrics.dpToPx(16);
        reportSubtitleParams.gravity = Gravity.CENTER_HORIZONTAL;
        reportSubtitleView.setLayoutParams(reportSubtitleParams);
        addView(reportSubtitleView);

        reportAddingInstructionButton = new Button(getContext());
        reportAddingInstructionButton.setText("Хочу раньше");
        // Both buttons share this solid background and a fixed 40dp height, spanning the width
        // minus the 16dp side margins.
        reportAddingInstructionButton.setBackgroundResource(R.drawable.button_solid_gray);

        LayoutParams reportAddingInstructionButtonParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(40));
        reportAddingInstructionButtonParams.topMargin = ScreenMetrics.dpToPx(16);
        reportAddingInstructionButtonParams.bottomMargin = ScreenMetrics.dpToPx(16);
        reportAddingInstructionButtonParams.rightMargin = ScreenMetrics.dpToPx(16);
        reportAddingInstructionButtonParams.leftMargin = ScreenMetrics.dpToPx(16);
        reportAddingInstructionButton.setLayoutParams(reportAddingInstructionButtonParams);
        addView(reportAddingInstructionButton);

        waitingLineView = new View(getContext());
        waitingLineView.setBackgroundColor(ThemeResources.getBackgroundColor());
        LayoutParams waitingLineParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(1)
        );
        waitingLineParams.topMargin = ScreenMetrics.dpToPx(16);
        waitingLineParams.bottomMargin = ScreenMetrics.dpToPx(16);
        waitingLineParams.rightMargin = ScreenMetrics.dpToPx(16);
        waitingLineParams.leftMargin = ScreenMetrics.dpToPx(16);
        waitingLineView.setLayoutParams(waitingLineParams);
        addView(waitingLineView);
        // GONE removes the line from layout, margins included. Between the report button and the
        // site title the gap is 16dp + 16dp = 32dp while hidden, and 16 + 16 + 1 + 16 + 16 = 65dp
        // once shown.
        waitingLineView.setVisibility(View.GONE);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(ThemeResources.getShadowColor());
        // Introduces the second action, opening the instruction on a website through grlsButton
        // below.
        titleView.setText("Показать инструкцию на сайте");
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = ScreenMetrics.dpToPx(16);
        titleParams.bottomMargin = ScreenMetrics.dpToPx(12);
        titleParams.rightMargin = ScreenMetrics.dpToPx(16);
        titleParams.leftMargin = ScreenMetrics.dpToPx(16);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(titleParams);
        addView(titleView);
        
        grlsButton = new Button(getContext());
        grlsButton.setText("ГРЛС");
        grlsButton.setBackgroundResource(R.drawable.button_solid_gray);

        LayoutParams grlsButtonParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(40));
        // Smaller 8dp vertical margins than the report button, leaving an 8dp gap at the bottom of
        // the panel.
        grlsButtonParams.topMargin = ScreenMetrics.dpToPx(8);
        grlsButtonParams.bottomMargin = ScreenMetrics.dpToPx(8);
        grlsButtonParams.rightMargin = ScreenMetrics.dpToPx(16);
        grlsButtonParams.leftMargin = ScreenMetrics.dpToPx(16);
        grlsButton.setLayoutParams(grlsButtonParams);
        addView(grlsButton);
    }

    /**
     * These getters return the same child instances created in the constructor. Callers attach
     * listeners or change text and visibility on them directly.
     */
    public Button getGrlsButton() {
        return grlsButton;
    }
    public Button getReportAddingInstructionButton() {
        return reportAddingInstructionButton;
    }

    public TextView getReportSubtitleView() {
        return reportSubtitleView;
    }

    public TextView getReportTitleView() {
        return reportTitleView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public View getWaitingLineView() {
        return waitingLineView;
    }
}
