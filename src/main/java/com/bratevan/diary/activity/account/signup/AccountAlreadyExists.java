/*
 * Error screen opened by sign-up when the server replies that the account exists. It shows the
 * email from the "email" extra as subtitle, under an already-exists headline, with a
 * forgotten-password hint.
 */
package com.bratevan.diary.activity.account.signup;

import android.content.Intent;
import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class AccountAlreadyExists extends ErrorActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.account);

        Intent intent = getIntent();
        String account = intent.getStringExtra("email");

        setHeadline(R.string.account_already_exists);
        setSubtitle(account);
        setMessage(R.string.if_you_forgot_password);
    }
}
