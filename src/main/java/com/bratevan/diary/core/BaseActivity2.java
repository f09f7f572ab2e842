package com.bratevan.diary.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.CodelockActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import util.AppUtils;

/**
 * Base of the newer screens: core.BaseActivity (the shared preferences as prefs and userInfo)
 * with the code lock, the analytics log and the helpers the screens share.
 */
public class BaseActivity2 extends BaseActivity {

    protected Analytics analytics;
    protected ReminderScheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new Analytics();
        scheduler = new ReminderScheduler(this);
        preferences = new AppPreferences(this, AppPreferences.PREMIUM_ORDER);
    }

    // --- messages ---

    protected void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    protected void showToast(int resId) {
        showMessage(getString(resId));
    }

    // --- network ---

    protected void showNoConnection() {
        showMessage(R.string.no_internet_connection);
    }

    // --- forms ---

    protected void hideKeyboard(View view) {
        AppUtils.hideKeyboard(this, view);
    }

    /** A password of one repeated character is weak. */
    protected boolean isWeakPassword(String password) {
        return password.chars().distinct().count() < 2;
    }

    // --- app and device ---

    /** The version code, as text. */
    protected String getAppVersion() {
        return "" + AppUtils.getVersionCode(this);
    }

    /** MD5 of ANDROID_ID with a fixed suffix, so the raw device id is never sent; "" without it. */
    protected String getInstallId() {
        return AppUtils.getInstallId(this);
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

    /** No interstitial is shown, and the code lock stays open, for the next seconds. */
    protected void setCooldown(int seconds) {
        prefs.setAdCooldownEnd(System.currentTimeMillis() + seconds * 1000L);
        extendSessionTimeout(seconds);
    }

    protected AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Shows the banner while it loads; one that fails to load is hidden again (BaseAdActivity's too). */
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
        return AppUtils.getTypeface(this, fontName);
    }

    // --- the drawer screens: premium, code lock, reminder, feedback, rating, about ---

    /** The premium record (its token is the purchase's order id). */
    protected AppPreferences preferences;

    /** The dialog a screen shows, kept so that it can be dismissed. */
    protected AlertDialog dialog;

    protected String getAppName() {
        return getString(R.string.app_name);
    }

    protected String getVersionName() {
        return AppUtils.getVersionName(this);
    }

    /** The device and system the app runs on. */
    protected String getClientInfo() {
        return AppUtils.getClientInfo();
    }

    /** Premium users are shown their Google Play account. */
    protected boolean isGpaEnabled() {
        return isPremium() && prefs.getGpa() != null;
    }

    /** "Save changes?": yes runs onSave, no leaves the screen. */
    protected void showSaveChangesDialog(DialogInterface.OnClickListener onSave) {
        dialog = AppUtils.showSaveChangesDialog(this, onSave);
    }

    /** Asks the message; yes runs onConfirm, no closes the dialog. */
    protected void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm) {
        dialog = AppUtils.showConfirmDialog(this, message, onConfirm);
    }

    // --- the code lock: with a code set, a screen that resumes after the lock session ran out
    // shows CodelockActivity; its RESULT_OK opens the lock, anything else closes the screen. ---

    /** How long (seconds) the lock stays open after a screen of the app was left. */
    private static final int LOCK_TIMEOUT = 30;
    private static final int REQUEST_UNLOCK = 4101;
    private boolean unlocking = false;

    protected boolean isCodelockSet() {
        return prefs.getCodelock() != null;
    }

    /** The lock stays open for at least the next seconds (an ad or another app is in front). */
    protected void extendSessionTimeout(int seconds) {
        prefs.extendLockSession(seconds);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!unlocking && isCodelockSet() && System.currentTimeMillis() > prefs.getLockSessionEnd()) {
            unlocking = true;
            startActivityForResult(new Intent(this, CodelockActivity.class), REQUEST_UNLOCK);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!unlocking) {
            extendSessionTimeout(LOCK_TIMEOUT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_UNLOCK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        unlocking = false;
        if (resultCode == RESULT_OK) {
            extendSessionTimeout(LOCK_TIMEOUT);
        } else {
            finish();
        }
    }

    // --- rewarded videos (PersonalizeActivity) ---

    protected RewardedVideoAd rewardedVideoAd;
    private String rewardAdUnitId;

    protected void requestRewardAd(String adUnitId, RewardedVideoAdListener listener) {
        rewardAdUnitId = adUnitId;
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(listener);
        retryRewardLoad();
    }

    protected void retryRewardLoad() {
        rewardedVideoAd.loadAd(rewardAdUnitId, createAdRequest());
    }

    /** A video can be watched: one has loaded. */
    protected boolean canWatchReward() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    /** The icon of an earned reward still to be installed ("pending_icon"), or null. */
    protected String getPendingIcon() {
        return getSharedPreferences("diary", MODE_PRIVATE).getString("pending_icon", null);
    }
}
