/*
 * Confirmation screen with the same icon and headline as PremiumActivated; it differs by passing
 * null as the message and by logging premium_reactivated once per fresh launch.
 */
package com.bratevan.diary.activity.premium;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class PremiumReactivated extends MessageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply texts
        setToolbarTitle(R.string.premium);
        setIcon(R.drawable.ic_crown_final);
        setHeadline(R.string.premium_activated);
        setMessage(null);

        // first check
        if(savedInstanceState == null) {
            // log event
            logEvent("premium_reactivated");
        }
    }
}
