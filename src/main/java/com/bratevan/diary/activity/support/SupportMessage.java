package com.bratevan.diary.activity.support;

import android.os.Bundle;

import com.bratevan.diary.R;

import d1.MessageActivity;

public class SupportMessage extends MessageActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setTitleResource (R.string.attention);

        setIconResource (R.drawable.ic_new_releases_white_24dp);

        setMessageTitleResource (R.string.message_from_support);

        // Null if the intent carries no "message" extra.
        setMessageText (getIntent().getStringExtra ("message"));

        // Logged only on first creation, not when the activity is recreated.
        if (savedInstanceState == null)
        {
            logEvent ("support_message_displayed");
        }
    }
}
