package o1;

import android.content.Context;
import android.text.format.DateFormat;

import com.bratevan.diary.core.AppPreferences;

/**
 * The splash family's helpers.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static String getVersionName(Context context) {
        return util.AppUtils.getVersionName(context);
    }

    /** Writes the default settings that are not set yet. */
    public static void initialize(Context context) {
        new AppPreferences(context).ensureDefaults();
    }

    /** On the first open of a day, the day's open count starts again. */
    public static void onAppOpened(Context context) {
        AppPreferences settings = new AppPreferences(context);
        String today = "" + DateFormat.format("yyyy-MM-dd", System.currentTimeMillis());
        if (!today.equals(settings.getDailyOpenDay())) {
            settings.setDailyOpenDay(today);
            settings.setDailyOpenCount(0);
        }
    }

    public static boolean isOnline(Context context) {
        return util.AppUtils.isOnline(context);
    }
}
