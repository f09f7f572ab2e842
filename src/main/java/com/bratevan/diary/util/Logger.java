package com.bratevan.diary.util;

import android.content.Context;

/** The app's log (core.Logger) under the name the receivers and the code recovery call. */
public final class Logger {

    private Logger() {
    }

    public static void log(Context context, String message) {
        com.bratevan.diary.core.Logger.log(message);
    }
}
