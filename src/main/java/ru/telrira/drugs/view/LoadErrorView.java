/*
 * Builds a fixed vertical panel shown when an instruction fails to load. It holds a 1dp divider, a
 * centered failure message and a full-width 40dp retry button, each inset 16dp on both sides. The
 * view attaches no click handling itself. Callers use the two getters to change the message or to
 * react to a retry.
 */
package ru.telrira.drugs.view;

import static ru.telrira.drugs.ScreenMetrics.dpToPx;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.telrira.drugs.R;
import ru.telrira.drugs.util.ThemeResources;

public class LoadErrorView extends LinearLayout {
  private TextView contentView;
  private Button retryButton;

  public LoadErrorView(Context context) {
    super(context);

    setOrientation(VERTICAL);

    View divider = new View(getContext());
    divider.setBackgroundColor(ThemeResources.getBackgroundColor());

    LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT, dpToPx(1));
    divParams.rightMargin = dpToPx(16);
    divParams.leftMargin = dpToPx(16);

    divider.setLayoutParams(divParams);
    addView(divider);

    contentView = new TextView(getContext());
    contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    // The message uses a fixed opaque color, while the divider's color comes from ThemeResources.
    contentView.setTextColor(0xFF212121);
    contentView.setText(R.string.failed_to_load_instruction);
    contentView.setGravity(Gravity.CENTER_HORIZONTAL);

    LinearLayout.LayoutParams conParams = new LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    conParams.topMargin = dpToPx(12);
    conParams.bottomMargin = dpToPx(8);
    conParams.rightMargin = dpToPx(16);
    conParams.leftMargin = dpToPx(16);
    conParams.gravity = Gravity.CENTER_HORIZONTAL;

    contentView.setLayoutParams(conParams);
    addView(contentView);

    retryButton = new Button(getContext());
    // With all-caps off, the label is shown exactly as the literal is written.
    retryButton.setAllCaps( false );
    retryButton.setText( "ПОВТОРИТЬ" );
    retryButton.setBackgroundResource( R.drawable.button_solid_gray );

    LinearLayout.LayoutParams butParams = new LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT, dpToPx(40));
    butParams.topMargin = dpToPx(16);
    butParams.bottomMargin = dpToPx(16);
    butParams.rightMargin = dpToPx(16);
    butParams.leftMargin = dpToPx(16);
    retryButton.setLayoutParams(butParams);
    addView(retryButton);
  }

  /**
   * Callers can replace or restyle the failure message through this view.
   */
  public TextView getContentView() {
    return contentView;
  }

  /**
   * Callers attach the retry click listener here, since this view sets none.
   */
  public Button getRetryButton() {
    return retryButton;
  }
}
