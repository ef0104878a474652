/*
 * Shows one collapsible section of a drug instruction: a title, an HTML body whose link taps go to
 * a LinkListener, and, when expanded, a 48dp chevron plus a full-width 48dp touch area across the
 * top. The four child views are sized, placed and painted by hand through the LayoutHelperView
 * helpers in onMeasure, onLayout and onDraw. Callers first pass text and flags to setContent,
 * which rebuilds both text layouts in refresh. setContentVisible then shows or hides the body and
 * picks the chevron icon. Nothing is drawn until a layout pass with a changed frame has run.
 */
package ru.telrira.drugs.view;

import static ru.telrira.drugs.ScreenMetrics.dpToPx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class InstructionsSection extends LayoutHelperView {
  /**
   * A listener that receives link click events from section body text
   */
	public interface LinkListener {
	  /**
	   * Receives the URL string of the tapped link as taken from the body's spans.
	   */
	  public void onLinkClick(String url);
  }

	private TextLayoutView titleText;
	private TextLayoutView bodyText;

  private String htmlText;
  private String plainText;

  /**
   * Set only by setContent, and controls whether the chevron and the touch area are visible.
   */
  private boolean expanded = false;
  /**
   * When true, setContentVisible uses add and remove icons for the chevron instead of up and down
   * arrows.
   */
  private boolean clickable = false;
  private boolean compact = true;
  private boolean bulleted = false;

  private ImageView chevron;
  private NotifyingView clickableView;
  /**
   * Becomes true after the first onLayout call with a changed frame, and onDraw paints nothing
   * before that.
   */
  private boolean laidOut = false;
  private LinkListener linkListener;

  /**
   * This view paints bodyText itself in onDraw, so the body's own redraw requests are forwarded
   * here to invalidateChild.
   */
  private TextLayoutView.InvalidateListener invalidateCallback =
    new TextLayoutView.InvalidateListener() {
      @Override
      public void onInvalidate() {
        invalidateChild(bodyText);
      }
  };

  /**
   * Initialize the instruction section
   *
   * @param context The Context
   * @param listener A link listener that receives link click events
   */
  public InstructionsSection(Context context, LinkListener listener) {
    super(context);

    linkListener = listener;

    // Any change the touch area reports repaints the whole section, because this view draws that
    // area in onDraw.
    clickableView = new NotifyingView(getContext(), new NotifyingView.OnChangeListener(){
      @Override
      public void onChanged() {
        invalidate();	
      }
    });
    // Spans the full width and the top 48dp and is laid out at 0,0, so it covers the title row.
    clickableView.setLayoutParams(new LayoutHelperView.OffsetLayoutParams(
      LayoutParams.MATCH_PARENT, dpToPx(48)));

    // This is a 48dp square with 12dp of padding on every side, which leaves 24dp for the icon. It
    // has no image until setContentVisible runs.
    chevron = new ImageView(getContext());
    chevron.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
    ViewGroup.MarginLayoutParams chevronParams =
      new LayoutHelperView.OffsetLayoutParams(dpToPx(48), dpToPx(48));
    chevronParams.setMargins(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
    chevron.setLayoutParams(chevronParams);
    chevron.setColorFilter(ThemeResources.getShadowColor());

    initTitle();
    initBody();

    bodyText.setTextColor(ThemeResources.getShadowColor());
  }

  private void initBody() {
    bodyText = new TextLayoutView(getContext());
    bodyText.setTextColor(ThemeResources.getShadowColor());
    // Body text is one size unit above the user's chat text size preference.
    bodyText.setTextSize(PrefsManager.getChatTextSize() + 1);
    ViewGroup.MarginLayoutParams params = new LayoutHelperView.OffsetLayoutParams(
      LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(dpToPx(16), dpToPx(0), dpToPx(16), dpToPx(8));
    bodyText.setLayoutParams(params);
    bodyText.setInvalidateListener(invalidateCallback);
    // Link taps reach linkListener only when one was given, and a null listener drops them.
    bodyText.setListener(new TextLayoutView.LinkClickListener() {
      @Override
      public void onLinkClick(String url) {
        if (linkListener != null) {
          linkListener.onLinkClick(url);
        }
      }
    });
  }

  private void initTitle() {
    titleText = new TextLayoutView(getContext());
    titleText.setTextColor(ThemeResources.getShadowColor());
    titleText.setTypeface(Typeface.create("sans-serif-medium", 0));
    titleText.setTextSize(20);
    ViewGroup.MarginLayoutParams params = new LayoutHelperView.OffsetLayoutParams(
      LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // refresh() replaces these params with the same margins, so the title keeps clear of the
    // chevron.
    params.setMargins(dpToPx(16), dpToPx(12), dpToPx(80), dpToPx(16));
    titleText.setLayoutParams(params);

    // refresh replaces this text with plainText, or hides the title when plainText is empty.
    titleText.setText(getContext().getString(R.string.instructions_for_use));
	}
  
  /**
   * Rebuilds both text layouts and all visibilities from the fields that setContent stored, then
   * repaints.
   */
  private void refresh() {
    if (TextUtils.isEmpty(plainText)) {
      titleText.setVisibility(GONE);
    } else {
      titleText.setVisibility(VISIBLE);
      // The title wraps at the screen width minus 8dp, not at this view's measured width.
      titleText.setTextLayout(plainText, ScreenMetrics.screenWidth - dpToPx(8));
    }

    if (TextUtils.isEmpty(htmlText)) {
      bodyText.setVisibility(GONE);
    } else {
      bodyText.setVisibility(VISIBLE);
      SpannableStringBuilder html_spannable =
        new SpannableStringBuilder();
      html_spannable.append(Html.fromHtml(
        (bulleted ? "<span>&#8226;</span>   " : "") + htmlText));

      // Each URLSpan from the parsed HTML gets a HighlightableUrlSpan over the same range,
      // starting unhighlighted. The original spans stay in place.
      URLSpan[] url_spans = html_spannable.getSpans(
        0, html_spannable.length(), URLSpan.class);
      for(URLSpan span: url_spans) {
        HighlightableUrlSpan new_span = new HighlightableUrlSpan(span.getURL());
        new_span.setHighlighted(false);
        html_spannable.setSpan(new_span, html_spannable.getSpanStart(span),
          html_spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      // The body wraps at the full screen width.
      bodyText.setTextLayout(html_spannable, ScreenMetrics.screenWidth);
    }

    if (chevron != null) {
      chevron.setVisibility(expanded ? VISIBLE : GONE);
    }

    if (clickableView != null) {
      clickableView.setVisibility(expanded ? VISIBLE : GONE);
    }

    ViewGroup.MarginLayoutParams params = new LayoutHelperView.OffsetLayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(dpToPx(16), dpToPx(12), dpToPx(80), dpToPx(16));

    titleText.setLayoutParams(params);

    invalidate();
  }

  /**
   * Adjust the section content
   *
   * @param expanded A value determining whether the chevron and clickable area are shown
   * @param plainText The section title text
   * @param htmlText The formatted HTML section content
   * @param clickable A value determining whether the section should be clickable
   * @param compact The compact mode flag
   * @param bulleted A value determining whether the section should be displayed as a bulleted item
   */
  public void setContent(boolean expanded, String plainText, String htmlText,
      boolean clickable, boolean compact, boolean bulleted) {
    this.clickable = clickable;
    this.expanded = expanded;
    this.plainText = plainText;
    this.htmlText = htmlText;
    this.compact = compact;
    this.bulleted = bulleted;

    // This only turns clickability on. A later call with clickable false keeps the earlier
    // clickable state and ripple background on this view.
    if (clickable) {
      setClickable(true);
      setBackgroundResource(ScreenMetrics.rippleResourceId);
    }

    refresh();
  }
  
  /**
   * Returns false and asks for a layout until onLayout has seen a changed frame.
   */
  protected boolean ensureLaidOut() {
    if (!laidOut) {
       requestLayout();
    }
    return laidOut;
  }

  /**
   * Return the expanded flag set by setContent
   */
  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Set content visibility
   */
  public void setContentVisible(boolean show) {
    // The body appears only when show is true and there is HTML to display. For example, show true
    // with an empty htmlText keeps it GONE.
    bodyText.setVisibility(show && !TextUtils.isEmpty(htmlText) ? VISIBLE : GONE);

    // Clickable sections toggle between the remove and add icons, and the others between up and
    // down arrows. In each case, show true picks the first icon.
    if (clickable) {
      chevron.setImageResource(show ? ThemeResources.getRemoveIconRes() :
        ThemeResources.getAddIconRes());
    } else {
      chevron.setImageResource(show ? ThemeResources.getArrowUpIconRes() :
        ThemeResources.getArrowDownIconRes());
    }

    // Changing the body's visibility changes the measured height, so this needs a new layout, not
    // only a redraw.
    requestLayout();
  }

  /**
   * Does nothing
   */
  public void setContentClickable(boolean clickable) {
  }

  /**
   * Get the clickable item view
   */
  public View getClickableView() {
    return clickableView;
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    if (!ensureLaidOut()) {
      return;
    }
    super.onDraw(canvas);

    // Each child paints over the ones drawn before it, so the title and body sit above the touch
    // area and the chevron.
    drawChild(clickableView, canvas);
    drawChild(chevron, canvas);
    drawChild(titleText, canvas);
    drawChild(bodyText, canvas);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (changed) {
      laidOut = true;
    }

    // The chevron is pinned to the right edge. With a 360px-wide view and a 48px chevron without
    // margins, x is 312.
    layoutChild(chevron, r - l - getChildWidthWithMargins(chevron), 0);
    layoutChild(titleText, 0, 0);
    // The body starts at the title's bottom, so the title has to be laid out first.
    layoutChild(bodyText, 0, getChildBottom(titleText));
    layoutChild(clickableView, 0, 0);
  }

  @Override
  protected void onMeasure(int w, int h) {
    super.onMeasure(w, h);

    // Height is the title plus the body, each with margins. The chevron and the touch area overlay
    // the title and add no height.
    int yPos = 0;
    int leftPadding = getPaddingLeft();
    int rightPadding = getPaddingRight();

    measureChild(titleText, w, dpToPx(80), h, 0);
    yPos += getChildHeightWithMargins(titleText);

    measureChild(bodyText, w, dpToPx(32), h, 0);
    yPos += getChildHeightWithMargins(bodyText);
    
    measureChild(chevron, w, 0, h, 0);
    measureChild(clickableView, w, 0, h, 0);

    setMeasuredDimension(MeasureSpec.getSize(w), yPos);
  }
}
