package com.bratevan.diary.activity.account.password.change;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

/**
 * Message screen shown after a password update: an account title, a password-updated headline and
 * a note about other connected devices.
 */
public class PasswordChangeSuccess extends MessageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.account);
        setHeadline(R.string.password_updated);
        setDetails(R.string.if_you_have_other_devices_connected);
    }
}
