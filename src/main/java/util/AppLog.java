/*
 * Writes messages to Android's log under one shared tag, at debug, info or verbose level.
 */
package util;

import android.util.Log;

/** The app's log. */
public final class AppLog {

    private static final String TAG = "Diary";

    private AppLog() {
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /** Logs the calling method. */
    public static void trace() {
        // Frame 0 is trace itself, so frame 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
    }
}
