/*
 * Caches, once at class load, whether the device runs API 18 or newer and API 21 or newer, so
 * callers branch on platform features through two static getters.
 */
package ru.telrira.drugs.view;

import android.os.Build;

public class ApiLevels {
    private static boolean apiAtLeast18 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    private static boolean apiAtLeast21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    static {
        androidx.core.os.BuildCompat.isAtLeastQ();
    }

    public static boolean isApiAtLeast18() {
        return apiAtLeast18;
    }

    public static boolean isApiAtLeast21() {
        return apiAtLeast21;
    }
}
