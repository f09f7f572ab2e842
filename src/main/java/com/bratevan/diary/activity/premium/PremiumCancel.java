/*
 * Error screen for a cancelled premium operation; premium_cancelled is logged only on first
 * creation, since a restored activity gets a non-null saved state.
 */
package com.bratevan.diary.activity.premium;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class PremiumCancel extends ErrorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply texts
        setToolbarTitle(R.string.premium);
        setHeadline(R.string.cancel);
        setMessage(R.string.operation_cancelled);

        // first check
        if(savedInstanceState == null) {
            // log event
            logEvent("premium_cancelled");
        }
    }
}
