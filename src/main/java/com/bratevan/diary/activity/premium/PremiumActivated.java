/*
 * Confirmation screen with the crown icon and a thank-you message; premium_activated is logged
 * only on first creation, not when the activity is restored from saved state.
 */
package com.bratevan.diary.activity.premium;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class PremiumActivated extends MessageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply texts
        setToolbarTitle(R.string.premium);
        setIcon(R.drawable.ic_crown_final);
        setHeadline(R.string.premium_activated);
        setMessage(R.string.thank_you_for_upgrading);

        // first check
        if(savedInstanceState == null) {
            // log event
            logEvent("premium_activated");
        }
    }
}
