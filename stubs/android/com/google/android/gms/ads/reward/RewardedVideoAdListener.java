/*
 * Plain stand-in for the Google Mobile Ads SDK class of the same name, which is not available here.
 * No ad ever fills: every load reports a failure (ERROR_CODE_NO_FILL) to its listener.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
