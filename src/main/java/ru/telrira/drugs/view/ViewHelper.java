package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import ru.telrira.drugs.util.ThemeResources;

public class ViewHelper {

    public static GradientDrawable createBottomGradient() {
        // Color 0 is fully transparent, so this fades from transparent at the bottom to the
        // secondary color at the top.
        int[] colors = {0, ThemeResources.getSecondaryColor()};
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    public static GradientDrawable createTopGradient() {
        int[] colors = {0, ThemeResources.getSecondaryColor()};
        // Mirror of the above, transparent at the top.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    public static com.google.android.gms.ads.e_2 getAdSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;

        // Screen width converted to dp, e.g. 1080px at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);
        com.google.android.gms.ads.e_2 adSizeObject = com.google.android.gms.ads.e_2.a(context, adWidth);
        // If the lookup returns this particular value, the fixed value below is returned instead.
        if (adSizeObject == com.google.android.gms.ads.e_2.o) {
            adSizeObject = com.google.android.gms.ads.e_2.m;
        }

        return adSizeObject;
    }
}
