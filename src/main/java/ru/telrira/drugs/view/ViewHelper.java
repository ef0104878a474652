/*
 * Static helpers for views: two gradients from fully transparent to the theme's secondary colour,
 * and the size of an anchored adaptive banner ad for the device's screen width.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;

import ru.telrira.drugs.util.ThemeResources;

public class ViewHelper {

    public static GradientDrawable createBottomGradient() {
        // The colour value 0 is fully transparent, so each gradient fades in from nothing to the
        // secondary colour along its orientation.
        int[] colors = {0, ThemeResources.getSecondaryColor()};
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    public static GradientDrawable createTopGradient() {
        int[] colors = {0, ThemeResources.getSecondaryColor()};
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    public static AdSize getAdSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;

        // The ad width is in dp: pixels divided by density. Example: 1080 px at density 3 gives
        // 360.
        int adWidth = (int) (widthPixels / density);
        AdSize adSizeObject = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        // An adaptive size the SDK cannot give comes back as INVALID; the standard banner is used then.
        if (adSizeObject == AdSize.INVALID) {
            adSizeObject = AdSize.BANNER;
        }

        return adSizeObject;
    }
}
