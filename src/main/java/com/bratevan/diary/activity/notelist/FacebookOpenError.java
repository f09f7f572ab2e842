/*
 * Error screen that reports an unsupported operation and points the user to a page link, logging
 * facebook_open_error only on first creation, not on recreation.
 */
package com.bratevan.diary.activity.notelist;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class FacebookOpenError extends ErrorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply texts
        setHeadline(R.string.operation_not_supported);

        final String link = getString(R.string.facebook_url);
        // The link from resources replaces every %1% marker in the welcome text.
        String message = getString(R.string.you_are_welcome_to_our_facebook_page).replace("%1%", link);
        setMessage(message);

        // first check
        if(savedInstanceState == null) {
            // log event
            logEvent("facebook_open_error");
        }
    }
}
