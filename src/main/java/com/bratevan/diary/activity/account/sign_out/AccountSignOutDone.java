package com.bratevan.diary.activity.account.sign_out;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

/**
 * Message screen shown after sign-out, saying the app now works offline.
 */
public class AccountSignOutDone extends MessageActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeaderTitle(R.string.account);
        setMessageTitle(R.string.disconnected);
        setMessageText(R.string.from_now_on_offline);
    }
}
