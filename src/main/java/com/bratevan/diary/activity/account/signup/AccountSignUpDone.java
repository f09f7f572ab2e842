package com.bratevan.diary.activity.account.signup;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

/**
 * Shown after a successful sign-up. Returning from it closes the sign-up form through request 17.
 */
public class AccountSignUpDone extends MessageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeaderTitle(R.string.sign_up);
        setMessageTitle(R.string.account_created);
        setMessageText(R.string.your_device_is_sync_ready);
    }
}
