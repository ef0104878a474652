/*
 * Draws a vertical fast-scroll track, a thumb and a letter preview into a RecyclerView's overlay,
 * and turns drags on the thumb into list positions. The scroller registers itself for layout
 * changes, scroll events and item touches on the RecyclerView. Layout changes set trackBounds,
 * which every placement reads. Scroll events move the thumb in step with the scroll progress. A
 * touch-down on the visible thumb starts a drag that maps finger y to an adapter position and
 * shows a preview of the first visible item's tag. The track slides in when the user drags a long
 * list, and a Handler slides it out 1500 ms after scrolling or dragging ends.
 */
package ru.telrira.drugs.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroupOverlay;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class FastScroller extends RecyclerView.OnScrollListener implements View.OnLayoutChangeListener, RecyclerView.OnItemTouchListener {

    private final Context context;
    private final RecyclerView recyclerView;

    private final ImageView trackView;
    private final ImageView thumbView;
    private final TextView previewView;
    private final ViewGroupOverlay overlay;

    /**
     * True when side is 0; picks the edge that the track, thumb and preview hug and the direction
     * the track slides to hide.
     */
    private final boolean isRightSide;
    /**
     * Holds the RecyclerView's own coordinates from its top padding to its bottom, set on every
     * layout change; nothing is placed correctly before the first onLayoutChange.
     */
    private final Rect trackBounds = new Rect();

    private final int trackWidth;
    private final int thumbHeight;
    private final int previewHeight;
    private final int previewMinWidth;
    private final int previewMarginTop;
    private final int previewMarginSide;
    /**
     * Widens the thumb's hit area horizontally on both sides; the vertical hit area is the thumb's
     * exact height.
     */
    private final int touchSlop;

    /**
     * Created without a Looper argument, so it binds to the thread that builds the scroller, and
     * the delayed hide runs there.
     */
    private final Handler handler = new Handler();

    /**
     * True from showTrack until hideTrack; while false, thumb placement and touch interception do
     * nothing.
     */
    private boolean isShown = false;
    /**
     * True while hideRunnable is posted, letting cancelHide skip removal when nothing is pending.
     */
    private boolean hideScheduled = false;
    /**
     * True from startDrag until stopDragging; it gates preview updates and onTouchEvent.
     */
    private boolean isDragging = false;

    /**
     * Holds only the slide-out animation, so showTrack can cancel a hide that is still running.
     */
    private AnimatorSet slideAnimator;
    private ObjectAnimator previewFadeAnimator;

    /**
     * Posted by scheduleHide; it slides the track out with animation and clears the pending flag.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideTrack(true);
            hideScheduled = false;
        }
    };
    
    /**
     * Private so that instances come only from create, which checks the API level first; the
     * adapter must already be set, since it is read here.
     */
    private FastScroller(RecyclerView recyclerView, int side) {
        context = recyclerView.getContext();
        this.recyclerView = recyclerView;

        this.recyclerView.addOnLayoutChangeListener(this);
        this.recyclerView.addOnScrollListener(this);
        this.recyclerView.addOnItemTouchListener(this);

        // Only onChanged is overridden, so the thumb is repositioned after notifyDataSetChanged;
        // range notifications rely on the scroll and layout callbacks instead.
        this.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateThumbPosition();
            }
        });

        // side 0 places the scroller on the right edge
        isRightSide = side == 0;

        Resources res = context.getResources();

        trackWidth = res.getDimensionPixelSize(R.dimen.fastscroll_track_width);
        thumbHeight = res.getDimensionPixelSize(R.dimen.fastscroll_thumb_height);
        previewHeight = res.getDimensionPixelSize(R.dimen.fastscroll_preview_height);
        previewMinWidth = res.getDimensionPixelSize(R.dimen.fastscroll_preview_min_width);
        // Margins use getDimensionPixelOffset, which truncates, while the sizes above use
        // getDimensionPixelSize, which rounds and keeps a non-zero size at least one pixel.
        previewMarginTop = res.getDimensionPixelOffset(R.dimen.fastscroll_preview_margin_top);
        previewMarginSide = res.getDimensionPixelOffset(R.dimen.fastscroll_preview_margin_left_right);
        touchSlop = res.getDimensionPixelOffset(R.dimen.fastscroll_touch_slop);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so no parent layout params apply; every size comes from the
        // explicit measure calls in the layout methods.
        trackView = (ImageView) inflater.inflate(R.layout.fastscroll_track, null);
        thumbView = (ImageView) inflater.inflate(R.layout.fastscroll_thumb, null);
        previewView = (TextView) inflater.inflate(R.layout.fastscroll_preview, null);

        // Must run before updateColors, which tints thumbView.getDrawable() and needs the thumb
        // drawable set here.
        updateBackground();

        overlay = recyclerView.getOverlay();
        updateColors();

        // Overlay views are not laid out by the RecyclerView; layoutTrack, layoutThumb and
        // layoutPreview position them by hand.
        overlay.add(trackView);
        overlay.add(thumbView);
        overlay.add(previewView);

        // Starts slid off its edge without animation, with isShown false, so nothing shows until a
        // user drag on a long list.
        hideTrack(false);

        previewView.setAlpha(0f);
    }

    /**
     * Maps a finger y to an adapter position along the span of thumb centres. Example: track top
     * 0, height 1000, thumb 100 gives startPos 50 and available 900; y 500 yields 450/900 = 0.5,
     * so with 201 items the list jumps to position 100. A y above startPos clamps to the first
     * item, and one past the end clamps to the last.
     */
    private void scrollToTouchY(float y) {
        float startPos = trackBounds.top + thumbHeight / 2;

        int range = trackBounds.height();
        int available = range - thumbHeight;
        float percent = Math.max((y - startPos) / available, 0f);
        float clamped = Math.min(percent, 1f);
        int position = (int) ((recyclerView.getAdapter().getItemCount() - 1) * clamped);
        recyclerView.scrollToPosition(position);
    }

    /**
     * Sizes the preview up to the track's width at a fixed height, widening it to previewMinWidth
     * when the text is narrower.
     */
    private void layoutPreview(int thumbTop) {

        int widthSpec = View.MeasureSpec.makeMeasureSpec(trackBounds.width(), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(previewHeight, View.MeasureSpec.EXACTLY);
        previewView.measure(widthSpec, heightSpec);

        // Increase preview width if the measured text is too small
        if (previewView.getMeasuredWidth() < previewMinWidth) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(previewMinWidth, View.MeasureSpec.EXACTLY);
            previewView.measure(widthSpec, heightSpec);
        }

        // The preview's bottom sits at the thumb's centre, but its top may not rise above the
        // track top plus previewMarginTop.
        int top = trackBounds.top + previewMarginTop;
        int right = trackBounds.right - trackWidth - previewMarginSide;
        int bottom = thumbTop;

        int offset = bottom - previewView.getMeasuredHeight();
        // Example: a limit of 8, a thumb centre of 40 and a preview height of 48 give offset -8,
        // so bottom becomes 56 and top stays at 8; otherwise top is simply bottom minus the
        // height.
        if (offset < top) {
            bottom += top - offset;
        } else {
            top = offset;
        }

        // On the right side the preview ends trackWidth plus previewMarginSide left of the track's
        // right edge; on the left side it starts the same distance right of the left edge.
        int left = isRightSide ? (right - previewView.getMeasuredWidth()) :
                (trackBounds.left + trackWidth + previewMarginSide);
        right = isRightSide ? (right) : (left + previewView.getMeasuredWidth());

        previewView.layout(left, top, right, bottom);
    }

    /**
     * Uses the thumb's laid-out bounds, which ignore translationX; it is called only while the
     * track is shown.
     */
    private boolean isTouchOnThumb(float x, float y) {
        int left = thumbView.getLeft() - touchSlop;
        int right = thumbView.getRight() + touchSlop;
        return !(x < left || x > right || y < thumbView.getTop() || y > thumbView.getBottom());
    }

    /**
     * Returns null below API 18, since it needs getOverlay on the RecyclerView; callers must check
     * for null.
     */
    public static FastScroller create(RecyclerView recyclerView, int side) {
        if (ApiLevels.isApiAtLeast18()) {
            return new FastScroller(recyclerView, side);
        }
        return null;
    }

    /**
     * Takes the thumb's centre y and converts it to a top edge.
     */
    private void layoutThumb(int top) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(trackWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(thumbHeight, View.MeasureSpec.EXACTLY);
        thumbView.measure(widthSpec, heightSpec);

        int left = isRightSide ? trackBounds.right - trackWidth : trackBounds.left;
        top -= thumbHeight / 2;
        int right = isRightSide ? trackBounds.right : trackBounds.left + trackWidth;
        int bottom = top + thumbHeight;
        thumbView.layout(left, top, right, bottom);
    }

    /**
     * Moves track and thumb by trackWidth past their edge: positive x on the right, negative on
     * the left. isShown clears at once, so touches are ignored even while the slide-out is
     * running.
     */
    private void hideTrack(boolean animate) {

        int x = isRightSide ? trackWidth : -trackWidth;

        if (animate) {
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(trackView, View.TRANSLATION_X, x);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(thumbView, View.TRANSLATION_X, x);

            slideAnimator = new AnimatorSet();
            slideAnimator.playTogether(animator1, animator2);
            slideAnimator.setDuration(300);
            slideAnimator.start();
        } else {
            trackView.setTranslationX(x);
            thumbView.setTranslationX(x);
        }

        isShown = false;
    }

    /**
     * Removes the posted hide only when one is flagged as pending.
     */
    private void cancelHide() {
        if (!hideScheduled) {
            return;
        }
        handler.removeCallbacks(hideRunnable);
    }

    /**
     * Fades the preview and then schedules the hide, so the track stays visible for 1500 ms after
     * the finger lifts.
     */
    private void stopDragging() {
        isDragging = false;
        thumbView.setPressed(false);
        fadeOutPreview();
        scheduleHide();
    }

    /**
     * Returns how far through its scrollable distance the list is. Example: offset 300, range 2000
     * and extent 500 give available 1500 and progress 0.2. Returns 1 when range or extent is 0,
     * and clamps offsets past the end to 1.
     */
    private float getScrollProgress() {
        int offset = recyclerView.computeVerticalScrollOffset();
        int extent = recyclerView.computeVerticalScrollExtent();
        int range = recyclerView.computeVerticalScrollRange();

        if (range == 0 || extent == 0) {
            return 1f;
        }

        int available = range - extent;
        return (float) Math.min(offset, available) / available;
    }

    /**
     * Cancels first, so at most one hide is pending and each call restarts the 1500 ms countdown.
     */
    private void scheduleHide() {
        cancelHide();
        handler.postDelayed(hideRunnable, 1500);
        hideScheduled = true;
    }

    /**
     * Kept in a field so showPreview can cancel the fade when a new drag begins.
     */
    private void fadeOutPreview() {
        previewFadeAnimator = ObjectAnimator.ofFloat(previewView, View.ALPHA, 0f);
        previewFadeAnimator.setDuration(300);
        previewFadeAnimator.start();
    }

    /**
     * Counts a list as long only when content exceeds seven visible heights: range 8000 with
     * extent 1000 gives 8, which qualifies; exactly 7 does not.
     */
    private boolean isLongList() {
        int extent = recyclerView.computeVerticalScrollExtent();
        int range = recyclerView.computeVerticalScrollRange();

        return range != 0 && extent != 0 && ((float) range / extent) > 7;
    }

    private void layoutTrack() {
        // The height is floored at 0 in case the top padding exceeds the view's height.
        int maxHeight = Math.max(0, trackBounds.height());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(trackWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY);
        trackView.measure(widthSpec, heightSpec);

        int left = isRightSide ? trackBounds.right - trackWidth : trackBounds.left;
        int top = trackBounds.top;
        int right = isRightSide ? trackBounds.right : trackBounds.left + trackWidth;
        int bottom = trackBounds.bottom;
        trackView.layout(left, top, right, bottom);
    }

    private void showTrack() {
        // Cancels a running slide-out so it cannot pull the track away again during the 150 ms
        // slide-in.
        if (slideAnimator != null && slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(trackView, View.TRANSLATION_X, 0);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(thumbView, View.TRANSLATION_X, 0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator1, animator2);
        animatorSet.setDuration(150);
        animatorSet.start();

        // Set before updateThumbPosition, which returns early while isShown is false.
        isShown = true;

        updateThumbPosition();
    }

    private void showPreview() {
        if (previewFadeAnimator != null && previewFadeAnimator.isRunning()) {
            previewFadeAnimator.cancel();
        }
        // Cancels any fade and shows the preview instantly, without animating.
        previewView.setAlpha(1f);
    }

    private void startDrag() {
        // isDragging is set before updateThumbPosition so that call already fills and places the
        // preview; cancelHide keeps the track visible during the drag.
        isDragging = true;
        thumbView.setPressed(true);
        updateThumbPosition();
        showPreview();
        cancelHide();
    }

    private void updatePreviewText() {
        // The cast requires a LinearLayoutManager; any other layout manager throws here.
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int position = lm.findFirstVisibleItemPosition();

        // With no visible item or no bound holder, the preview keeps its previous text.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);

        if (vh == null) {
            return;
        }

        if (vh.itemView.getTag(R.id.fast_scroll_tag) instanceof String) {
            String tag = (String) vh.itemView.getTag(R.id.fast_scroll_tag);

            // Uses the tag stored under R.id.fast_scroll_tag. A tag longer than two characters
            // gives its first letter upper-cased plus its second lower-cased, so "aspirin" shows
            // "As". A two-character tag gives only the first letter, upper-cased. Shorter tags
            // leave the text unchanged.
            if (tag.length() > 2) {
                String sub = tag.substring(0, 1).toUpperCase() + tag.substring(1, 2).toLowerCase();
                previewView.setText(sub);
            } else if (tag.length() > 1) {
                previewView.setText(tag.substring(0, 1).toUpperCase());
            }
        }
    }

    private void updateThumbPosition() {
        if (!isShown) {
            return;
        }

        // The thumb centre runs from top + thumbHeight/2 across scrollRange. Example: height 1000,
        // thumb 100 and progress 0.2 give a centre of 0 + 50 + 180 = 230.
        int scrollRange = trackBounds.height() - thumbHeight;
        int thumbTop = trackBounds.top + thumbHeight / 2 + (int) (scrollRange * getScrollProgress());
        layoutThumb(thumbTop);

        if (isDragging) {
            updatePreviewText();
            layoutPreview(thumbTop);
        }
    }

    public void updateColors() {
        // The track is tinted by multiplying with one of two grays chosen by
        // ScreenMetrics.defaultTheme; SRC_ATOP paints the thumb in the primary color only where it
        // is opaque.
        if (ScreenMetrics.defaultTheme == 2) {
            trackView.getDrawable().setColorFilter(0xffbdbdbd, PorterDuff.Mode.MULTIPLY);
        } else {
            trackView.getDrawable().setColorFilter(0xffe0e0e0, PorterDuff.Mode.MULTIPLY);
        }

        thumbView.getDrawable().setColorFilter(ThemeResources.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        updateBackground();
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Shows the track only when the user starts dragging the list itself, not on flings or
        // programmatic scrolls.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            if (!isShown && isLongList()) {
                showTrack();
            }
            cancelHide();
        } else if (newState == RecyclerView.SCROLL_STATE_IDLE && !isDragging) {
            scheduleHide();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Also fires for the scrollToPosition calls made during a thumb drag, which keeps the
        // thumb and preview in step.
        updateThumbPosition();
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowing) {
    }

    /**
     * Returning true claims the gesture, after which the RecyclerView sends the remaining events
     * to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (!isShown) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isTouchOnThumb(event.getX(), event.getY())) {
                    startDrag();
                    return true;
                }
                break;
            // A move with no drag falls through, and the up/cancel branch then finds isDragging
            // false and does nothing.
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    return true;
                }
                // fall through
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    stopDragging();
                }
                break;
        }

        return false;
    }

    /**
     * Rebuilds the preview background for the current side, and on API 21+ a pressed-state thumb
     * that setPressed in startDrag switches to.
     */
    public void updateBackground() {
        previewView.setBackground(FastScrollDrawables.getInstance().getPreviewDrawable(isRightSide));

        if (ApiLevels.isApiAtLeast21()) {
            StateListDrawable thumbDrawable = new StateListDrawable();

            thumbDrawable.addState(new int[]{android.R.attr.state_pressed},
                    FastScrollDrawables.getInstance().getThumbDrawable(true));
            // The wildcard state is added last because StateListDrawable uses the first state that
            // matches.
            thumbDrawable.addState(StateSet.WILD_CARD,
                    FastScrollDrawables.getInstance().getThumbDrawable(false));

            thumbView.setImageDrawable(thumbDrawable);
        } else {
            thumbView.setImageDrawable(FastScrollDrawables.getInstance().getThumbDrawable(false));
        }
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Acts only after onInterceptTouchEvent has started a drag.
        if (!isDragging) {
            return;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                scrollToTouchY(event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopDragging();
                break;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // While hidden, re-applies the off-edge translation without animation.
        if (!isShown) {
            hideTrack(false);
        }

        // Left and top are subtracted, so the bounds are in the RecyclerView's own coordinates,
        // starting below its top padding.
        trackBounds.set(0, recyclerView.getPaddingTop(), right - left, bottom - top);
        layoutTrack();
        updateThumbPosition();
    }
}
