/*
 * Confirmation screen opened by PasswordReset after a success reply. It shows a check-your-email
 * headline, the address from the "email" extra as subtitle, and a message that a password email is
 * on its way.
 */
package com.bratevan.diary.activity.account.password.reset;

import android.content.Intent;
import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class PasswordResetSuccess extends MessageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.account);

        final Intent intent = getIntent();
        setHeadline(R.string.check_your_email);
        setSubtitle(intent.getStringExtra("email"));
        setMessage(R.string.you_will_shortly_password_email_sent);
    }
}
