package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.bratevan.diary.core.ReminderScheduler;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Small helpers of the app. */
public final class AppUtils {

    private AppUtils() {
    }

    /** True when the device has a connected network. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    public static boolean isConnected(Context context) {
        return isOnline(context);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // ---- The feature screens: fonts, colours, version, install id, reminder. ----

    /** The fonts the screens offer, by the names getTypeface takes (core.BaseActivity2's fontNames). */
    public static final String[] FONTS = {"sans-serif", "serif", "monospace", "Adelyne.ttf"};

    private static Context appContext;

    /** Keeps the application for the helpers called without a context; every screen sets it. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The app, once init ran. */
    public static Context getContext() {
        return appContext;
    }

    public static boolean isOffline() {
        return !isOnline(appContext);
    }

    /** A system family by name, or a font file from assets, as core.BaseActivity2.loadTypeface. */
    public static Typeface getTypeface(Context context, String font) {
        if (font == null) {
            return Typeface.DEFAULT;
        }
        if (font.endsWith(".ttf")) {
            try {
                return Typeface.createFromAsset(context.getAssets(), font);
            } catch (RuntimeException e) {
                return Typeface.DEFAULT;
            }
        }
        return Typeface.create(font, Typeface.NORMAL);
    }

    /** "#RRGGBB" of a colour (its alpha dropped). */
    public static String colorToHex(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /** The device and system the app runs on. */
    public static String getClientInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    /** MD5 of ANDROID_ID with a fixed suffix, as core.BaseActivity2 sends it; "" without it. */
    public static String getInstallId() {
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((androidId + ":" + "bratevan_install_id").getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sets the reminder alarm for the stored interval (core.ReminderScheduler), to receiver.NotifyReceiver. */
    public static void scheduleReminder(Context context) {
        new ReminderScheduler(context, NOTIFY_RECEIVER).schedule();
    }

    public static void cancelReminder(Context context) {
        new ReminderScheduler(context, NOTIFY_RECEIVER).cancel();
    }

    private static final String NOTIFY_RECEIVER = "com.bratevan.diary.receiver.NotifyReceiver";
}
