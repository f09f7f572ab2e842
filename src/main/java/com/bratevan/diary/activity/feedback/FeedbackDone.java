/*
 * Confirmation screen shown after feedback was sent; when it returns, Feedback closes itself with
 * RESULT_OK.
 */
package com.bratevan.diary.activity.feedback;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class FeedbackDone extends MessageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.feedback);
        setHeadline(R.string.feedback_sent);
        setMessage(R.string.thank_you);
    }
}
