/*
 * Message screen telling the user to check their email, with the stored recovery address as
 * subtitle and a wait notice below it.
 */
package com.bratevan.diary.activity.codelock;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class CodelockRecoverDone extends MessageActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.codelock);
        String email = prefs.getRecoveryEmail();
        setHeadline(R.string.check_your_email);
        setSubtitle(email);
        setMessage(R.string.please_allow_five_minutes);
    }
}
