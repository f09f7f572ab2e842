package com.bratevan.diary.core;

import android.app.AlertDialog;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Base of the note editor: BaseActivity2 (the settings as userInfo, the code lock, the banner and
 * the rewarded video) with the editor's names for them; premium users do without the ads.
 */
public class BaseAdActivity extends BaseActivity2 {

    protected AlertDialog alertDialog;

    @Override
    protected void onDestroy() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    /** Premium users get premium's extras, the rewards included. */
    protected boolean isRewardUnlockedPremium() {
        return userInfo.isPremium();
    }

    /** Null when ads may be shown, else why not. */
    protected String getAdBlockReason() {
        return userInfo.isPremium() ? "Premium" : null;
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
        requestRewardAd(adUnitId, listener);
    }

    protected void loadRewardedVideo() {
        retryRewardLoad();
    }

    /** Shows a loaded video; false when none has loaded. */
    protected boolean showRewardedVideo() {
        if (!canWatchReward()) {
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
