package com.bratevan.diary.core;

import android.content.Context;
import android.graphics.Typeface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bratevan.diary.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base of the newer screens: the shared preferences (as prefs and userInfo), the analytics log
 * and the helpers the screens share.
 */
public class BaseActivity2 extends AppCompatActivity {

    protected AppPreferences prefs;
    protected AppPreferences userInfo;
    protected Analytics analytics;
    protected ReminderScheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPreferences(this);
        userInfo = prefs;
        analytics = new Analytics();
        scheduler = new ReminderScheduler(this);
    }

    // --- messages ---

    protected void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    protected void showMessage(int resId) {
        showMessage(getString(resId));
    }

    protected void showText(String text) {
        showMessage(text);
    }

    protected void showToast(int resId) {
        showMessage(getString(resId));
    }

    protected String getResString(int resId) {
        return getString(resId);
    }

    protected String getStringResource(int resId) {
        return getString(resId);
    }

    // --- network ---

    protected boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    protected boolean isOnline() {
        return isNetworkAvailable();
    }

    protected void showNoConnection() {
        showMessage(R.string.no_internet_connection);
    }

    // --- forms ---

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** A password of one repeated character is weak. */
    protected boolean isWeakPassword(String password) {
        return password.chars().distinct().count() < 2;
    }

    // --- app and device ---

    protected int getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** MD5 of ANDROID_ID with a fixed suffix, so the raw device id is never sent; "" without it. */
    protected String getInstallId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((androidId + ":" + "bratevan_install_id").getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    // --- the start: premium, ads, reporting and fonts (MainActivity, NoteActivity, PersonalizeActivity) ---

    /** The fonts of the styles screen: a system family, or a font file in assets. */
    protected String[] fontNames = {"sans-serif", "serif", "monospace", "Adelyne.ttf"};

    protected boolean isPremium() {
        return prefs.isPremium();
    }

    /** Null when an interstitial may be shown, else why not. */
    protected String getInterstitialBlockReason() {
        if (isPremium()) {
            return "Premium";
        }
        if (System.currentTimeMillis() < prefs.getAdCooldownEnd()) {
            return "Cooldown";
        }
        return null;
    }

    /** Null when a banner may be shown, else why not. */
    protected String getBannerBlockReason() {
        return isPremium() ? "Premium" : null;
    }

    /** No interstitial is shown for the next seconds. */
    protected void setCooldown(int seconds) {
        prefs.setAdCooldownEnd(System.currentTimeMillis() + seconds * 1000L);
    }

    protected AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Shows the banner while it loads; one that fails to load is hidden again. */
    protected void loadBannerAd(final AdView adView) {
        adView.setVisibility(View.VISIBLE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.log("Banner failed to load: " + errorCode);
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(createAdRequest());
    }

    /** The interstitial before a new one is made has nothing held here to free. */
    protected void releaseInterstitial() {
        Logger.log("Interstitial released");
    }

    /** Uncaught errors are logged before the app stops. */
    protected void initReporting() {
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        if (next instanceof CrashLogger) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(next));
    }

    private static class CrashLogger implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler next;

        CrashLogger(Thread.UncaughtExceptionHandler next) {
            this.next = next;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            Logger.log("Crash: " + android.util.Log.getStackTraceString(e));
            if (next != null) {
                next.uncaughtException(thread, e);
            }
        }
    }

    /** Google Play services are not on this device's build. */
    protected boolean isPlayServicesAvailable() {
        return false;
    }

    /** A system family by name, or a font file from assets; the default typeface otherwise. */
    protected Typeface loadTypeface(String fontName) {
        if (fontName == null) {
            return Typeface.DEFAULT;
        }
        if (fontName.endsWith(".ttf")) {
            try {
                return Typeface.createFromAsset(getAssets(), fontName);
            } catch (RuntimeException e) {
                return Typeface.DEFAULT;
            }
        }
        return Typeface.create(fontName, Typeface.NORMAL);
    }
}
