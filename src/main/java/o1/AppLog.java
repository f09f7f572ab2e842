/*
 * Writes debug lines to android.util.Log under the single tag "Diary"; init only logs a start
 * marker.
 */
package o1;

import android.util.Log;

/**
 * The splash family's log, on android.util.Log.
 */
public final class AppLog {

    private static final String TAG = "Diary";

    private AppLog() {
    }

    public static void init() {
        Log.d(TAG, "Log started");
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
