/*
 * Shows a support notice: a MessageActivity set up with an attention title, an icon, a headline
 * and the text from the intent's "message" extra. It logs a display event only on first creation.
 */
package com.bratevan.diary.activity.support;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class SupportMessage extends MessageActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setToolbarTitle (R.string.attention);

        setIcon (R.drawable.ic_new_releases_white_24dp);

        setHeadline (R.string.message_from_support);

        setMessage (getIntent().getStringExtra ("message"));

        if (savedInstanceState == null)
        {
            logEvent ("support_message_displayed");
        }
    }
}
