package o1;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;

import com.bratevan.diary.core.AppPreferences;

/**
 * The splash family's helpers.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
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
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
