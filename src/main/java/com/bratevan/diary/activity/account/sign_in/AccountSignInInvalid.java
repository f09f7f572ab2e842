/*
 * Error screen that AccountSignIn starts through startForResult with code 13 for an
 * invalid_login_error reply. It shows an invalid-login headline and a forgotten-password message.
 */
package com.bratevan.diary.activity.account.sign_in;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class AccountSignInInvalid extends ErrorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.account);
        setHeadline(R.string.invalid_login);
        setMessage(R.string.if_you_forgot_password);
    }
}
