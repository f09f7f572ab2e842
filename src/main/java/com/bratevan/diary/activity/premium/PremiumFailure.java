/*
 * Error screen with the same headline, message and details as PremiumError; it differs only in
 * logging premium_failure and in setting details after the message.
 */
package com.bratevan.diary.activity.premium;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class PremiumFailure extends ErrorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply texts
        setToolbarTitle(R.string.premium);
        setHeadline(R.string.an_error_occurred);

        // apply message
        String message = getIntent().getStringExtra("message");
        // getStringExtra yields null when the caller sent no "message" extra.
        setMessage(message);

        setDetails(R.string.please_try_again_later);

        // first check
        if(savedInstanceState == null) {
            // log event
            logEvent("premium_failure");
        }
    }
}
