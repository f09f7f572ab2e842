package util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.ReminderScheduler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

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

    /** The network check of the screens that have no context at hand. */
    public static boolean isNetworkAvailable() {
        return isOnline(appContext);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getText(TextView view) {
        return view.getText().toString();
    }

    /**
     * POSTs the values as a form, as they are (a caller encodes what needs it), and returns the
     * reply's text. A blocking call for a background thread.
     */
    public static String post(String address, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(e.getKey()).append('=').append(e.getValue());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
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

    /** A system family by name, or a font file from assets; the default typeface otherwise. */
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

    /** The device and system the app runs on. */
    public static String getClientInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    public static String getInstallId() {
        return getInstallId(appContext);
    }

    /** MD5 of ANDROID_ID with a fixed suffix, so the raw device id is never sent; "" without it. */
    public static String getInstallId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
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

    /** "Save changes?": yes runs onSave, no leaves the screen. */
    public static AlertDialog showSaveChangesDialog(Activity activity, DialogInterface.OnClickListener onSave) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.save_changes)
                .setPositiveButton(R.string.yes, onSave)
                .setNegativeButton(R.string.no, (d, which) -> activity.finish())
                .show();
    }

    /** Asks the message; yes runs onConfirm, no closes the dialog. */
    public static AlertDialog showConfirmDialog(Context context, String message, DialogInterface.OnClickListener onConfirm) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.yes, onConfirm)
                .setNegativeButton(R.string.no, null)
                .show();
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
        new ReminderScheduler(context, ReminderScheduler.NOTIFY_RECEIVER).reset();
    }

    /** From Android 13 on a reminder shows only with the notification permission: asks for it while not granted. */
    public static void askNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    public static void cancelReminder(Context context) {
        new ReminderScheduler(context, ReminderScheduler.NOTIFY_RECEIVER).cancel();
    }
}
