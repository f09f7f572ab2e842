/*
 * Error screen for a failed help load, titled Help with a try-again message; the event is logged
 * on first creation only, not when recreated from saved state.
 */
package com.bratevan.diary.activity.help;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class HelpLoadingError extends ErrorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.help);
        setHeadline(R.string.an_error_occurred);
        setMessage(R.string.please_try_again_later);

        if (savedInstanceState == null) logEvent("help_loading_error");
    }
}
