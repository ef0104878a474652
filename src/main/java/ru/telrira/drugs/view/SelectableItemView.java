/*
 * Draws one selectable list row: a filled circle holding a folder icon, an optional check icon at
 * the far left, a single-line ellipsized title and a bottom divider. Only the title and the
 * divider are child views. The circle, folder and check icons are painted on the canvas in onDraw,
 * using rectangles computed in onLayout. setItem supplies the text and a highlighted state that
 * recolors the circle and the folder icon, and setChecked switches the check icon. The row is 64dp
 * tall, and nothing is drawn until a layout pass with a changed frame has run.
 */
package ru.telrira.drugs.view;

import static ru.telrira.drugs.ScreenMetrics.dpToPx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class SelectableItemView extends LayoutHelperView {
	private TextLayoutView titleText;
  private boolean hideDivider;

  /**
   * Fill for the circle behind the folder icon, recolored in setItem.
   */
  private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Set in onLayout. The circle's radius is half this rectangle's height.
   */
  private Rect circleBounds = new Rect();
  /**
   * A 22dp square for the check icon, near the left edge.
   */
  private Rect checkBounds = new Rect();
  private boolean checked = false;

	/**
	 * When set, the circle, title and divider shift right to make room for the check icon.
	 */
	private boolean showCheckbox;
  private Drawable checkedIcon;
  private Drawable uncheckedIcon;
  private Drawable selectedFolderIcon;
  private Drawable folderIcon;
  
  private boolean laidOut = false;
  /**
   * Makes onDraw pick the mutated, border-tinted folder icon instead of the default one.
   */
  private boolean selected = false;
  
	private String text = "";

	private View divider;

	public SelectableItemView(Context context, boolean showCheck) {
		super(context);
    showCheckbox = showCheck;

    checkedIcon = ContextCompat.getDrawable(getContext(), R.drawable.vector_check_circle_24px);
    uncheckedIcon = ContextCompat.getDrawable(getContext(), R.drawable.vector_outline_radio_button_unchecked_24px);
    checkedIcon.setColorFilter(ThemeResources.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    uncheckedIcon.setColorFilter(ThemeResources.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    // mutate() gives this copy its own state, so tinting it in setItem does not also tint
    // folderIcon, which comes from the same resource.
    selectedFolderIcon = ContextCompat.getDrawable(getContext(), R.drawable.vector_outline_folder_24px).mutate();
    folderIcon = ContextCompat.getDrawable(getContext(), R.drawable.vector_outline_folder_24px);

    // When ScreenMetrics.defaultTheme is 2, a lighter icon tint and a darker circle color are
    // used. setItem reapplies the same pair for unhighlighted rows.
    folderIcon.setColorFilter(2 == ScreenMetrics.defaultTheme ? 0xFFBDBDBD : 0xFF757575, 
      PorterDuff.Mode.SRC_IN);
    circlePaint.setColor(2 == ScreenMetrics.defaultTheme ? 0xFF454545 : 0xFFe0e0e0);

    divider = new View(getContext());
    divider.setBackgroundColor(ThemeResources.getBackgroundColor());
    ViewGroup.MarginLayoutParams params = new LayoutHelperView.OffsetLayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
    params.setMargins(dpToPx(80), 0, 0, 0);
    divider.setLayoutParams(params);

    // The whole row reacts to taps with the ripple background.
    setBackgroundResource(ScreenMetrics.rippleResourceId);
		setClickable(true);

    initText();
	}

  private void initText() {
    titleText = new TextLayoutView(getContext());
    titleText.setTextColor(ThemeResources.getShadowColor());
    titleText.setTextSize(PrefsManager.getChatTextSize());
    titleText.setTextSize(PrefsManager.getChatTextSize() + 2);
    titleText.setTypeface(Typeface.create("sans-serif-medium", 0));
    ViewGroup.MarginLayoutParams params = new LayoutHelperView.OffsetLayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(dpToPx(0), dpToPx(16), dpToPx(16), 0);
    titleText.setLayoutParams(params);
  }

	/**
	 * The hasDescription flag becomes the highlighted state. When true, it tints the mutated
	 * folder icon with the border color and fills the circle with the primary color.
	 */
	public void setItem(String text, boolean hasDescription, boolean hideDiv) {
    this.text = text;
    this.hideDivider = hideDiv;
    this.selected = hasDescription;

    if (hasDescription) {
      selectedFolderIcon.setColorFilter(ThemeResources.getBorderColor(), PorterDuff.Mode.SRC_IN);
      circlePaint.setColor(ThemeResources.getPrimaryColor());
    } else {
      // Restoring the defaults means an earlier highlighted call on this view does not leave the
      // primary circle color behind.
      folderIcon.setColorFilter(2 == ScreenMetrics.defaultTheme ? 0xFFBDBDBD : 0xFF757575, 
        PorterDuff.Mode.SRC_IN);
      circlePaint.setColor(2 == ScreenMetrics.defaultTheme ? 0xFF454545 : 0xFFe0e0e0);
    }

    // The title is cut with an ellipsis at the screen width minus 96dp, not at the measured width.
    titleText.setEllipsizedText(this.text, ScreenMetrics.screenWidth - dpToPx(96),
      TextUtils.TruncateAt.END);
			
		requestLayout();
	}

  protected boolean ensureLaidOut() {
    if (!laidOut) {
       requestLayout();
    }
    return laidOut;
  }

	@Override
	protected void onDraw(Canvas canvas) {
    if (!ensureLaidOut()) {
      return;
    }
		super.onDraw(canvas);

    // Without the checkbox, the bounds span 16–68dp across and 8–56dp down. That gives a centre at
    // (42, 32)dp and a radius of 24dp.
    int circleX = circleBounds.left + circleBounds.width() / 2;
    int circleY = circleBounds.top + circleBounds.height() / 2;

    canvas.drawCircle(circleX, circleY, circleBounds.height() / 2, circlePaint);

    Drawable icon = selected ? selectedFolderIcon : folderIcon;
    // The folder icon is a 24dp square centred on the circle.
    icon.setBounds(circleX - dpToPx(12), circleY - dpToPx(12),
      circleX + dpToPx(12), circleY + dpToPx(12));
    icon.draw(canvas);

    // The check icon is drawn only when the constructor enabled it, in its checked or unchecked
    // form.
    if (showCheckbox) {
      if (checked) {
        checkedIcon.setBounds(checkBounds);
        checkedIcon.draw(canvas);
      } else {
        uncheckedIcon.setBounds(checkBounds);
        uncheckedIcon.draw(canvas);
      }
    }
		
    drawChild(titleText, canvas);
    if (!hideDivider) {
      drawChild(divider, canvas);
    }
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (changed) {
      laidOut = true;
    }

    // The checkbox pushes the circle 18dp to the right.
    int startx = dpToPx(showCheckbox ? 18 : 0);
    int starty = 0;

    circleBounds.set(startx + dpToPx(16), starty + dpToPx(8),
      startx + dpToPx(16) + dpToPx(52), starty + dpToPx(8) + dpToPx(48));
		
    // The title starts at 80dp, or 96dp with the checkbox, and is centred vertically in the top
    // 48dp, margins included.
    startx = dpToPx((showCheckbox ? 16 : 0) + 80);
		
    layoutChild(titleText, startx, starty +
      (dpToPx(48) - getChildHeightWithMargins(titleText)) / 2);

    startx = dpToPx(showCheckbox ? 18 : 0);
    // The divider sits on the bottom edge of the row, shifted 18dp when the checkbox is shown.
    starty = getMeasuredHeight() - getChildHeightWithMargins(divider);
    layoutChild(divider, startx, starty);

    // The check icon spans 22–44dp down, so its centre at 33dp lies close to the circle's centre
    // at 32dp.
    int checkLeft = dpToPx(4);
    int checkTop = dpToPx(22);
    checkBounds.set(checkLeft, checkTop, dpToPx(22) + checkLeft, dpToPx(22) + checkTop);
  }
  
  @Override
  protected void onMeasure(int w, int h) {
    super.onMeasure(w, h);

    int width = MeasureSpec.getSize(w);
    int yPos = 0;
    int leftPadding = getPaddingLeft();
    int rightPadding = getPaddingRight();
    
    // The height is a fixed 64dp whatever the title's height, which leaves 8dp below the circle's
    // 56dp bottom.
    yPos += dpToPx(64);
    
    // The divider is measured with the horizontal padding taken into account.
    measureChild(divider, w, leftPadding + rightPadding, h, yPos);
    measureChild(titleText, w, 0, h, 0);
    
    
    setMeasuredDimension(width, yPos);
  }

  /**
   * This only repaints. The change is visible only when showCheckbox was set in the constructor.
   */
  public void setChecked(boolean check) {
    checked = check;
    invalidate();
  }
}
