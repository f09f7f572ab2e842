package com.bratevan.diary.utils;

import util.AppLog;

/** The app's log under the name the activity.base screens use. */
public final class Logger {

    private Logger() {
    }

    public static void log(String message) {
        AppLog.debug(message);
    }
}
