/*
 * Message screen opened after a successful sign-up, showing the sign-up title, an account-created
 * headline and a note that the device is ready to sync.
 */
package com.bratevan.diary.activity.account.signup;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class AccountSignUpDone extends MessageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.sign_up);
        setHeadline(R.string.account_created);
        setMessage(R.string.your_device_is_sync_ready);
    }
}
