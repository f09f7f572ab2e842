package p1;

import util.AppLog;

/** The app's log under the names of the lock and premium screens. */
public final class DebugLog {

    private DebugLog() {
    }

    public static void log(String message) {
        AppLog.debug(message);
    }

    /** Logs the calling method. */
    public static void logCall() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        AppLog.debug(caller.getClassName() + "." + caller.getMethodName());
    }
}
