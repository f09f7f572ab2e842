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

    /** Logs the name of the method that calls it. */
    public static void trace() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + "()");
    }

    /** The log is written at once (android.util.Log): nothing is held to dump. */
    public static void dump() {
    }

    /** The log is written at once (android.util.Log): nothing is held to flush. */
    public static void flush() {
    }
}
