/*
 * Hosts one content panel as a Material bottom sheet over a dimmed, tappable background. setChild
 * builds a vertical column (an optional divider and title, then the content, wrapped in a
 * NestedScrollView unless it already scrolls nestedly), attaches a BottomSheetBehavior and parks
 * the sheet hidden. The first layout pass after that collapses or expands the sheet. hide() fades
 * the dim out and, when the fade ends, makes the container GONE and reports onHidden. The behavior
 * callback, the background click and hide() share the hiding flag, so one dismissal starts only
 * one fade.
 */
package ru.telrira.drugs.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.NestedScrollingChild2;
import androidx.core.widget.NestedScrollView;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class BottomSheetContainer extends CoordinatorLayout {
    private BottomSheetListener listener;
    private SlideListener slideListener;
    private LinearLayout contentLayout;
    private BottomSheetContent content;
    private BottomSheetBehavior sheetBehavior;
    /**
     * Cleared by setChild so that the next onLayout applies the collapsed or expanded state once;
     * later layout passes leave the sheet state alone.
     */
    private boolean layoutDone = false;
    /**
     * Paints each animation frame's interpolated color as the container background, which is what
     * makes the dim visible.
     */
    private ValueAnimator.AnimatorUpdateListener colorListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            setBackgroundColor((int) animator.getAnimatedValue());
        }
    };
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Only the fade-out in hide() passes this listener, so the end of that fade removes
            // the container and reports which content was hidden.
            setVisibility(View.GONE);
            if (listener != null) {
                listener.onHidden(content);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

    };
    private boolean fullHeight = false;
    /**
     * Set while the fade-out runs, so repeated hide() calls start no second animation, such as the
     * one the behavior callback makes after a background click. setChild and setViewClickable
     * reset it.
     */
    private boolean hiding = false;
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int i) {
            if (slideListener != null) {
                slideListener.onStateChanged(i);
            }
            // A drag or setState call that ends hidden lets the content react first, then runs the
            // same fade-out as an explicit hide.
            if (i == BottomSheetBehavior.STATE_HIDDEN) {
                if (content != null) {
                    content.onDismissed();
                }
                hide();
            }
        }

        @Override
        public void onSlide(View view, float v) {
            if (slideListener != null) {
                slideListener.onSlide(v);
            }
        }
    };

    public BottomSheetContainer(Context context) {
        super(context);
        // A tap on the container starts the fade-out, forces the sheet hidden and then tells the
        // listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                if (listener != null) {
                    listener.onBackgroundClick();
                }
            }
        });
    }

    /**
     * Animates the background between two ARGB colors over 200 ms. ArgbEvaluator blends each
     * channel, so 0x99000000 to 0 takes the black dim's alpha from 0x99 down to 0 while RGB stays
     * 0.
     */
    private void animateBackground(int from, int to, ValueAnimator.AnimatorUpdateListener listener, Animator.AnimatorListener animatorListener) {
        ValueAnimator animator = new ValueAnimator();
        animator.setIntValues(from, to);
        animator.setEvaluator(new ArgbEvaluator());
        animator.addUpdateListener(listener);
        if (animatorListener != null) {
            animator.addListener(animatorListener);
        }
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Chooses the resting state after the first layout: full-height content collapses to a peek
     * height, and other content skips the collapsed state and opens fully.
     */
    private void updateSheetState() {
        if (fullHeight) {
            // The peek is the content's max child height when the current peek is 0 and content
            // exists, otherwise 256 dp; for example, peek 0 and a max height of 600 px give a 600
            // px peek.
            int height = sheetBehavior.getPeekHeight() == 0 && content != null ? content.getMaxChildHeight() : ScreenMetrics.dpToPx(256);
            sheetBehavior.setPeekHeight(height);
            sheetBehavior.setSkipCollapsed(false);
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            sheetBehavior.setSkipCollapsed(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public void hide() {
        // Does nothing before setChild has created the behavior.
        if (sheetBehavior != null) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            // A clickable container carries the dim, so it fades out and finishes through
            // animatorListener. Otherwise the background is only cleared, with no GONE and no
            // onHidden.
            if (isClickable()) {
                if (!hiding) {
                    hiding = true;
                    animateBackground(0x99000000, 0, colorListener, animatorListener);
                }
            } else {
                setBackgroundColor(0x00000000);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only the first pass after setChild sets the state, so later relayouts do not reset the
        // position the sheet was dragged to.
        if (!layoutDone) {
            updateSheetState();
        }
        layoutDone = true;
    }


    /**
     * Rebuilds the whole sheet for new content: previous views are removed, the flags reset and a
     * new behavior is created, so hide and setHideable act only after this has run.
     */
    public void setChild(BottomSheetContent content) {
        // Read once and reused as the fixed height of the content view, and also of the sheet
        // itself when isWrapHeight is true.
        int height = content.getMaxChildHeight();
        this.content = content;
        this.fullHeight = content.isFullHeight();
        content.setBTCoordinatorLayout(this);
        removeAllViews();
        layoutDone = false;
        hiding = false;
        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // The divider goes above the title and appears only when there is a title.
        if (content.getTitleView() != null) {
            View divider = new View(getContext());
            divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divider_color));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) getContext().getResources().getDimension(R.dimen.divider_height));
            divider.setLayoutParams(layoutParams);
            contentLayout.addView(divider);
        }
        View titleView = content.getTitleView();
        if (titleView != null) {
            titleView.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            contentLayout.addView(titleView);
        }
        // With isWrapHeight the sheet is fixed to the max child height; otherwise it wraps its
        // children.
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                content.isWrapHeight() ? height : CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        // The behavior must be in the CoordinatorLayout params before addView so the coordinator
        // drives this child as a sheet. BottomSheetBehavior.from below reads this same instance
        // back from those params.
        layoutParams.setBehavior(sheetBehavior = new BottomSheetBehavior<View>(getContext(), null));
        if (Build.VERSION.SDK_INT >= 21) {
            contentLayout.setElevation(48);
            contentLayout.setFadingEdgeLength(4);
            contentLayout.setHorizontalFadingEdgeEnabled(true);
        }
        contentLayout.setLayoutParams(layoutParams);
        addView(contentLayout);
        // Content that already scrolls nestedly is added directly at the fixed height. Any other
        // content is wrapped in a NestedScrollView so scrolls inside it can still reach the sheet
        // behavior.
        if (content.getView() instanceof NestedScrollingChild2) {
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height);
            content.getView().setLayoutParams(linearLayoutParams);
            contentLayout.addView(content.getView());
        } else {
            NestedScrollView scrollView = new NestedScrollView(getContext());
            scrollView.setBackgroundColor(ThemeResources.getBorderColor());
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            contentLayout.addView(scrollView);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, height);
            content.getView().setLayoutParams(frameLayoutParams);
            scrollView.addView(content.getView());
        }
        sheetBehavior = BottomSheetBehavior.from(contentLayout);
        sheetBehavior.setBottomSheetCallback(sheetCallback);
        // Hideable must be on before the hidden state is set. The sheet then waits hidden until
        // the first onLayout moves it to its resting state.
        sheetBehavior.setHideable(true);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Has no effect before setChild, and the next setChild turns hiding back on for the new
     * content.
     */
    public void setHideable(boolean b) {
        if (sheetBehavior != null) {
            sheetBehavior.setHideable(b);
        }
    }

    public void setListener(BottomSheetListener listener) {
        this.listener = listener;
    }

    public void setOnSlideListener(SlideListener listener) {
        slideListener = listener;
    }

    /**
     * Also chooses the hide path: while clickable, hide() fades out and reports onHidden.
     */
    public void setViewClickable(boolean b) {
        // Re-arms the fade-out for the next hide().
        hiding = false;
        setClickable(b);
        if (b) {
            animateBackground(0x00000000, 0x99000000, colorListener, null);
        } else {
            setBackgroundColor(0x00000000);
        }
    }

    /**
     * Receives the behavior's state changes and slide offsets, passed on unchanged.
     */
    public interface SlideListener {
        void onStateChanged(int newState);

        void onSlide(float slideOffset);
    }

    public interface BottomSheetListener {
        void onBackgroundClick();

        void onHidden(BottomSheetContent bottomSheetContent);
    }

    /**
     * getMaxChildHeight sizes the content view and can become the peek height. isFullHeight picks
     * collapsed over expanded. onDismissed fires when the behavior reports the hidden state.
     */
    public interface BottomSheetContent {
        View getTitleView();

        View getView();

        int getMaxChildHeight();

        boolean isFullHeight();

        boolean isWrapHeight();

        void setBTCoordinatorLayout(BottomSheetContainer bottomSheetContainer);

        void onDismissed();
    }
}
