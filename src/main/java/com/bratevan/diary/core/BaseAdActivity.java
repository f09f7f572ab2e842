package com.bratevan.diary.core;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import util.AppUtils;

/**
 * Base of the note editor: the settings (userInfo, the one store "diary"), the analytics log, the
 * banner and the rewarded video, which premium users do without.
 */
public class BaseAdActivity extends AppCompatActivity {

    protected AppPreferences userInfo;
    protected Analytics firebaseAnalytics;
    protected AlertDialog alertDialog;

    private RewardedVideoAd rewardedVideoAd;
    private String rewardAdUnitId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = new AppPreferences(this);
        firebaseAnalytics = new Analytics();
    }

    @Override
    protected void onDestroy() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    protected void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    protected CharSequence getErrorText(int resId) {
        return getString(resId);
    }

    protected Typeface getTypeface(String font) {
        return AppUtils.getTypeface(this, font);
    }

    /** Premium users get premium's extras, the rewards included. */
    protected boolean isRewardUnlockedPremium() {
        return userInfo.isPremium();
    }

    /** Null when ads may be shown, else why not. */
    protected String getAdBlockReason() {
        return userInfo.isPremium() ? "Premium" : null;
    }

    /** Shows the banner while it loads; one that fails to load is hidden again. */
    protected void loadBannerAd(AdView adView) {
        BaseActivity2.loadBanner(adView);
    }

    protected boolean isRewardedVideoEnabled() {
        return !userInfo.isPremium();
    }

    /** Null when a reward video may be offered, else why not. */
    protected String getRewardedVideoBlockReason() {
        if (userInfo.isPremium()) {
            return "Premium";
        }
        if (System.currentTimeMillis() < userInfo.getAdCooldownEnd()) {
            return "Cooling";
        }
        return null;
    }

    /** Sets up the video and starts loading it. */
    protected void initRewardedVideo(String adUnitId, RewardedVideoAdListener listener) {
        rewardAdUnitId = adUnitId;
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(listener);
        loadRewardedVideo();
    }

    protected void loadRewardedVideo() {
        rewardedVideoAd.loadAd(rewardAdUnitId, new AdRequest.Builder().build());
    }

    /** Shows a loaded video; false when none has loaded. */
    protected boolean showRewardedVideo() {
        if (rewardedVideoAd == null || !rewardedVideoAd.isLoaded()) {
            return false;
        }
        rewardedVideoAd.show();
        return true;
    }

    /** No other video is offered for the next seconds. */
    protected void startRewardCoolingPeriod(int seconds) {
        userInfo.setAdCooldownEnd(System.currentTimeMillis() + seconds * 1000L);
    }
}
