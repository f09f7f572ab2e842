/*
 * Forwards the network check, sleeping and the version name to util.AppUtils, adding no logic of
 * its own.
 */
package com.bratevan.diary.utils;

import android.content.Context;

import util.AppUtils;

/** util.AppUtils under the names the activity.base screens use. */
public final class NetworkUtils {

    /**
     * Static helpers only; no instances.
     */
    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return AppUtils.isOnline(context);
    }

    public static void sleep(long millis) {
        AppUtils.sleep(millis);
    }

    public static String getAppVersion(Context context) {
        return AppUtils.getVersionName(context);
    }
}
