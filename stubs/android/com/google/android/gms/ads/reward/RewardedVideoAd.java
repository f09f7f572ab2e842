/*
 * Plain stand-in for the Google Mobile Ads SDK class of the same name, which is not available here.
 * No ad ever fills: every load reports a failure (ERROR_CODE_NO_FILL) to its listener.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** Never loaded. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
