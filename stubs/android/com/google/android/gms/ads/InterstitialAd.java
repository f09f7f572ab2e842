/*
 * Plain stand-in for the Google Mobile Ads SDK class of the same name, which is not available here.
 * No ad ever fills: every load reports a failure (ERROR_CODE_NO_FILL) to its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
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
