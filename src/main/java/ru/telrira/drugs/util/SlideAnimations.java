package ru.telrira.drugs.util;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import ru.telrira.drugs.ScreenMetrics;

/**
 * Horizontal slides of the stacked pages. slideIn moves a view from its current translation to 0;
 * slideOut moves it one screen width to the right, where it stays.
 */
public class SlideAnimations {

	private static final long DURATION = 250;

	public static void slideIn(View view, AnimatorListenerAdapter listener) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0);
		animator.setDuration(DURATION);
		animator.setInterpolator(new DecelerateInterpolator());
		if (listener != null) {
			animator.addListener(listener);
		}
		animator.start();
	}

	public static void slideOut(View view, AnimatorListenerAdapter listener) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, ScreenMetrics.screenWidth);
		animator.setDuration(DURATION);
		animator.setInterpolator(new AccelerateInterpolator());
		if (listener != null) {
			animator.addListener(listener);
		}
		animator.start();
	}
}
