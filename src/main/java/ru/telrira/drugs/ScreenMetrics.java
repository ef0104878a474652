/*
 * Caches display size, density, the ripple drawable and toolbar and status bar heights in static
 * fields, alongside conversion helpers. initMetrics refreshes these fields each time a
 * BaseActivity is created. Until initMetrics first runs, density is 0 and dpToPx returns 0.
 */
package ru.telrira.drugs;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

public class ScreenMetrics {
	public static int screenWidth, screenHeight;
	public static float density;
	public static int rippleResourceId;
	public static int toolbarHeight;
	public static int statusBarHeight;
	public static int defaultTheme = 1;


	public static float spToPx(Resources resources, int sp) {
		return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            resources.getDisplayMetrics()
        );
	}

	public static int getAccentColor() {
		return 0xff0b8043;
	}


	public static int dpToPx(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: density 1.5 and 3 dp give 4.5
		// + 0.5 = 5 px.
		return (int)(density * dp + 0.5);
	}

	public static int getStatusBarHeight(AppCompatActivity activity) {
		int result = 0;
		int resourceId = activity.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		// 0 is returned when the platform has no status_bar_height dimension.
		if (resourceId > 0) {
			result = activity.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static int getMinScreenSize() {
		return screenWidth >= screenHeight ? screenHeight : screenWidth;
	}

	public static void initMetrics(AppCompatActivity activity) {
		final DisplayMetrics display = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(display);

		// Requires PrefsManager.init to have run, since getDefaultTheme goes through getInstance.
		defaultTheme = PrefsManager.getDefaultTheme();
		screenWidth = display.widthPixels;
		screenHeight = display.heightPixels;
		density = display.density;

		TypedValue typedValue = new TypedValue();

		if (activity.getTheme()
				.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)) {
			rippleResourceId = typedValue.resourceId;
		} else {
			// 0 marks that no selectable background resolved from the theme.
			rippleResourceId = 0;
		}

		toolbarHeight = dpToPx(56);
		statusBarHeight = getStatusBarHeight(activity);
	}
}
