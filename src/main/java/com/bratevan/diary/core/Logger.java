package com.bratevan.diary.core;

import android.util.Log;

/**
 * The app's log, on android.util.Log.
 */
public final class Logger {

    private static final String TAG = "Diary";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
