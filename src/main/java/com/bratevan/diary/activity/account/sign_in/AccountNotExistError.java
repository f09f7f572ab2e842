/*
 * Error screen that AccountSignIn opens with request 6 for a no_account_error reply, showing the
 * entered address under an account-not-found headline.
 */
package com.bratevan.diary.activity.account.sign_in;

import android.content.Intent;
import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class AccountNotExistError extends ErrorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.account);
        final Intent intent = getIntent();

        setHeadline(R.string.account_not_found);
        setSubtitle(intent.getStringExtra("email"));
        setMessage(R.string.account_does_not_exist);
    }
}
