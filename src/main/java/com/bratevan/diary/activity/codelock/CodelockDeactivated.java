/*
 * Message screen confirming that the code lock was turned off, with a headline and no message
 * text.
 */
package com.bratevan.diary.activity.codelock;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class CodelockDeactivated extends MessageActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.codelock);
        setHeadline(R.string.codelock_deactivated);
        setMessage(null);
    }
}
