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
}
