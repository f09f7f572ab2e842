/*
 * Shows a message screen saying that no account exists for the email passed in the "email" extra,
 * which appears as the subtitle under the headline.
 */
package com.bratevan.diary.activity.account.signin;

import android.content.Intent;
import android.os.Bundle;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.base.DetailedMessageActivity;

public class AccountNotExistError extends DetailedMessageActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.account);
        Intent intent = getIntent();
        setHeadline(R.string.account_not_found);
        setSubtitle(intent.getStringExtra("email"));
        setMessage(R.string.account_does_not_exist);
    }
}
