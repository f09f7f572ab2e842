/*
 * Shows a fixed message screen after a successful sign-in; AccountSignIn opens it with request
 * code 12 and closes itself when it returns.
 */
package com.bratevan.diary.activity.account.signin;

import android.os.Bundle;

import com.bratevan.diary.R;
import base.MessageActivity;

public class AccountSignInDone extends MessageActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.sign_in);
        setHeadline(R.string.connected);
        setMessage(R.string.your_entries_will_now_be_synced);
    }
}
