/*
 * A CoordinatorLayout that shows one SheetContent in a bottom sheet over a dimmable backdrop.
 * setChild builds the sheet (optional delimiter and title, then the content, wrapped in a
 * NestedScrollView unless it already scrolls nestedly) and leaves it hidden; the first onLayout
 * afterwards opens it collapsed or expanded. A backdrop tap, hideWithAlpha or a drag to the hidden
 * state closes it. When the layout is clickable, the backdrop fades out, then the layout goes GONE
 * and SheetListener.onHidden fires. mIsShown stops the behaviour's STATE_HIDDEN callback from
 * repeating a hide that hideWithAlpha already started.
 */
package ru.telrira.drugs.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.NestedScrollingChild2;
import androidx.core.widget.NestedScrollView;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class BTCoordinatorLayout extends CoordinatorLayout {

    /**
     * Backdrop colour in ARGB: alpha 0x99 (153 of 255, about 60%) over black.
     */
    private static final int BG_COLOR = 0x99000000;
    /**
     * False from setChild until the first onLayout, so showBottomSheet runs once per child.
     */
    private boolean mAfterLayout = false;
    private SheetContent mChildView;
    private BottomSheetBehavior mContextMenuBehavior;
    private SheetListener mListener;
    private SlideListener mOnSlideListener;
    /**
     * Applies each interpolated ARGB value from setBgColor as this layout's background.
     */
    private ValueAnimator.AnimatorUpdateListener mBackgroundUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            BTCoordinatorLayout.this.setBackgroundColor((int) animation.getAnimatedValue());
        }
    };
    /**
     * Attached only to the fade-out in hideWithAlpha; the fade-in passes no listener.
     */
    private Animator.AnimatorListener mAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Runs only once the 200 ms fade has finished, so the layout disappears only after the
            // backdrop is transparent.
            BTCoordinatorLayout.this.setVisibility(GONE);
            if (BTCoordinatorLayout.this.mListener != null) {
                BTCoordinatorLayout.this.mListener.onHidden(BTCoordinatorLayout.this.mChildView);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    /**
     * True from showBottomSheet until hideWithAlpha; it tells whether a STATE_HIDDEN report still
     * needs the backdrop hidden.
     */
    private boolean mIsShown = false;
    private boolean mIsCollapsible = false;
    private LinearLayout mLayout;
    @NonNull
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetContextMenuCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (mOnSlideListener != null) {
                mOnSlideListener.onStateChanged(newState);
            }

            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                if (mChildView != null) {
                    mChildView.onHide();
                }
                // After a drag to hidden, mIsShown is still true, so the fade and onHidden run
                // here. After hideWithAlpha it is already false, which avoids a second fade.
                if (mIsShown) {
                    hideWithAlpha();
                }

            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            if (mOnSlideListener != null) {
                mOnSlideListener.onSlide(slideOffset);
            }
        }

    };

    public BTCoordinatorLayout(Context context) {
        super(context);
        // A tap on this layout hides the sheet and notifies the listener; mContextMenuBehavior is
        // assigned only in setChild, so a child must have been set first.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BTCoordinatorLayout.this.hideWithAlpha();
                BTCoordinatorLayout.this.mContextMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                if (BTCoordinatorLayout.this.mListener != null) {
                    BTCoordinatorLayout.this.mListener.onBackgroundClick();
                }

            }
        });
    }

    /**
     * Animates the background from colorStart to colorEnd over 200 ms with ARGB interpolation; for
     * example, BG_COLOR to 0 fades the dim away. A non-null animatorListener receives the end
     * event.
     */
    private void setBgColor(int colorStart, int colorEnd, ValueAnimator.AnimatorUpdateListener animatorUpdateListener, Animator.AnimatorListener animatorListener) {
        ValueAnimator va = new ValueAnimator();
        va.setIntValues(colorStart, colorEnd);
        va.setEvaluator(new ArgbEvaluator());
        va.addUpdateListener(animatorUpdateListener);
        if (animatorListener != null) {
            va.addListener(animatorListener);
        }
        va.setDuration(200);
        va.start();
    }

    private void showBottomSheet() {

        // Collapsible content opens at a peek height with the collapsed state allowed; other
        // content skips collapsed and opens fully expanded.
        if (mIsCollapsible) {
            int peekHeight;


            // If the behavior reports a zero peek height, the child's max height is used.
            // Otherwise the peek is ScreenMetrics.dpToPx(256), from 128 + 128.
            if (mContextMenuBehavior.getPeekHeight() == 0 && mChildView != null) {
                peekHeight = mChildView.getMaxChildHeight();
            } else {
                peekHeight = ScreenMetrics.dpToPx(128 + 128);
            }

            mContextMenuBehavior.setPeekHeight(peekHeight);
            mContextMenuBehavior.setSkipCollapsed(false);

            mContextMenuBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            mContextMenuBehavior.setSkipCollapsed(true);
            mContextMenuBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        mIsShown = true;
    }

    public void hideWithAlpha() {
        if (mContextMenuBehavior != null) {
            mIsShown = false;
            mContextMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            // Without clickability there is no backdrop to fade, so the colour clears at once; the
            // layout stays visible and onHidden is not called.
            if (isClickable()) {
                setBgColor(BG_COLOR, 0, mBackgroundUpdateListener, mAnimationListener);
            } else {
                setBackgroundColor(0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Opening needs the sheet already measured and placed, so it waits for layout, and only
        // the first pass after setChild opens it.
        if (!mAfterLayout) {
            showBottomSheet();
        }
        mAfterLayout = true;
    }

    public void setChild(SheetContent childView) {
        // In the layout params below, this height sizes the content view, and also the whole sheet
        // when the child is full height.
        int windowHeight = childView.getMaxChildHeight();
        mChildView = childView;
        mIsCollapsible = childView.isCollapsible();
        childView.setBTCoordinatorLayout(this);

        // Replaces any previous sheet; resetting both flags makes the next layout pass open the
        // new one.
        removeAllViews();

        mAfterLayout = false;
        mIsShown = false;

        mLayout = new LinearLayout(getContext());
        mLayout.setOrientation(LinearLayout.VERTICAL);

        // The delimiter appears only with a title and sits above it, since it is added first.
        if (childView.getTitleView() != null) {
            View delimiter = new View(getContext());
            delimiter.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            LinearLayout.LayoutParams delimiterParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.sheet_delimiter));
            delimiter.setLayoutParams(delimiterParams);
            mLayout.addView(delimiter);
        }

        View titleView = childView.getTitleView();
        if (titleView != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(layoutParams);
            mLayout.addView(titleView);
        }

        // A full-height sheet gets windowHeight; otherwise the sheet wraps its content.
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                childView.isFullHeight() ? windowHeight : LayoutParams.WRAP_CONTENT);
        // Set through the layout params, so the CoordinatorLayout drives mLayout with it;
        // BottomSheetBehavior.from below reads this same instance back from those params.
        mContextMenuBehavior = new BottomSheetBehavior(getContext(), null);
        layoutParams.setBehavior(mContextMenuBehavior);
        mLayout.setElevation(48);
        mLayout.setFadingEdgeLength(4);
        mLayout.setHorizontalFadingEdgeEnabled(true);
        mLayout.setLayoutParams(layoutParams);
        addView(mLayout);
        // Content that already scrolls nestedly goes in directly so the behaviour can follow its
        // scrolling; anything else goes inside a NestedScrollView so that dragging the sheet and
        // scrolling the content work together.
        if (childView.getView() instanceof NestedScrollingChild2) {
            LinearLayout.LayoutParams scroll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, windowHeight);
            childView.getView().setLayoutParams(scroll);
            mLayout.addView(childView.getView());
        } else {
            NestedScrollView nestedScrollView = new NestedScrollView(getContext());
            nestedScrollView.setBackgroundColor(ThemeResources.getBorderColor());
            nestedScrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mLayout.addView(nestedScrollView);
            // NestedScrollView is a FrameLayout, so the content needs FrameLayout params; it keeps
            // windowHeight and scrolls inside the wrapper.
            FrameLayout.LayoutParams scroll = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, windowHeight);
            childView.getView().setLayoutParams(scroll);
            nestedScrollView.addView(childView.getView());
        }

        mContextMenuBehavior = BottomSheetBehavior.from(mLayout);
        mContextMenuBehavior.setBottomSheetCallback(mBottomSheetContextMenuCallback);
        mContextMenuBehavior.setHideable(true);
        // The sheet starts hidden; the first onLayout moves it to collapsed or expanded.
        mContextMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Does nothing before setChild, and every setChild sets hideable back to true.
     */
    public void setHideable(boolean isHideable) {
        if (mContextMenuBehavior != null) {
            mContextMenuBehavior.setHideable(isHideable);
        }
    }

    public void setListener(SheetListener listener) {
        mListener = listener;
    }

    public void setOnSlideListener(SlideListener onSlideListener) {
        mOnSlideListener = onSlideListener;
    }

    /**
     * Turning clickability on fades the backdrop in from transparent to BG_COLOR; turning it off
     * clears it at once. This flag also decides whether hideWithAlpha fades or clears.
     */
    public void setViewClickable(boolean viewClickable) {
        setClickable(viewClickable);
        if (viewClickable) {
            setBgColor(0, BG_COLOR, mBackgroundUpdateListener, null);
        } else {
            setBackgroundColor(0);
        }
    }

    /**
     * onHidden fires only at the end of the fade-out; onBackgroundClick fires after a backdrop tap
     * has started hiding.
     */
    public interface SheetListener {
        void onHidden(SheetContent view);

        void onBackgroundClick();
    }

    /**
     * Receives the behaviour's state codes and slide offsets unchanged.
     */
    public interface SlideListener {
        void onStateChanged(int newState);

        void onSlide(float slideOffset);
    }

    /**
     * setChild reads the size, collapse and title settings from this and places getView; onHide is
     * called each time the sheet reports STATE_HIDDEN.
     */
    public interface SheetContent {
        boolean isCollapsible();

        boolean isFullHeight();

        int getMaxChildHeight();

        void setBTCoordinatorLayout(BTCoordinatorLayout btCoordinatorLayout);

        View getView();

        View getTitleView();

        void onHide();
    }

}
