/*
 * Info screen asking the user to rate in the store, started when neither the store app nor a
 * browser can open the listing. The web listing URL replaces %1% in the message, and the action is
 * labelled Close. rate_with_google_play_info is logged only on first creation.
 */
package com.bratevan.diary.activity.rating.result;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class RateWithGooglePlay extends MessageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply texts
        setToolbarTitle(R.string.rate_and_review);
        setIcon(R.drawable.ic_play_color);
        setHeadline(R.string.thank_you);
        final String link = getString(R.string.url_google_play);
        String message = getString(R.string.please_rate_this_app_at_google_play_store).replace("%1%", link);
        setIcon(R.drawable.ic_play_color);
        setMessage(message);
        setActionLabel(R.string.close);

        // first check
        if(savedInstanceState == null) {
            // log event
            logEvent("rate_with_google_play_info");
        }
    }
}
