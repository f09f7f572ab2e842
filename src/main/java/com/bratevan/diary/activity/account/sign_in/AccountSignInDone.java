/*
 * Message screen shown after a successful sign-in, opened with request 12; when it returns,
 * AccountSignIn finishes with RESULT_OK.
 */
package com.bratevan.diary.activity.account.sign_in;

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
