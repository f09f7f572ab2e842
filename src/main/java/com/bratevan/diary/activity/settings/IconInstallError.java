/*
 * Error screen opened with request code 52 when the system cannot pin shortcuts. It logs the event
 * only on a fresh start, not when rebuilt from saved state.
 */
package com.bratevan.diary.activity.settings;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class IconInstallError extends ErrorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeadline(R.string.not_supported);
        setMessage(R.string.this_feature_is_not_supported);
        if (savedInstanceState == null) {
            logEvent("icon_install_error");
        }
    }
}
