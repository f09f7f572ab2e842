package com.bratevan.diary.core;

import android.content.Context;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPreferences(this);
        userInfo = prefs;
        analytics = new Analytics();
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
}
