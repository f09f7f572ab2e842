/*
 * Message screen shown after sign-out, filling the inherited layout with the account title, a
 * disconnected headline and a note that the app now works offline.
 */
package com.bratevan.diary.activity.account.sign_out;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class AccountSignOutDone extends MessageActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.account);
        setHeadline(R.string.disconnected);
        setMessage(R.string.from_now_on_offline);
    }
}
