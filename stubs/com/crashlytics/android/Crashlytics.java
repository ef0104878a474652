package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (the SDK is not served here): messages are recorded in the local log
 * only.
 */
public class Crashlytics {

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
