/*
 * Confirmation screen shown after the cloud account is deleted, filling the shared message layout
 * with a headline, a message and details saying the app now works offline.
 */
package com.bratevan.diary.activity.account.terminate;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class AccountTerminateDone extends MessageActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.account);
        setHeadline(R.string.account_terminated);
        setMessage(R.string.your_cloud_account_is_deleted);
        setDetails(R.string.from_now_on_offline);
    }
}
