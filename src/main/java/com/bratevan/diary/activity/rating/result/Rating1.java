/*
 * Result screen for a one-star rating that thanks the user, shows the star count in the subtitle
 * and offers a button that opens the Feedback screen. When Feedback returns, whatever the outcome,
 * this screen finishes too, so the user does not land back on it.
 */
package com.bratevan.diary.activity.rating.result;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.feedback.Feedback;

import base.MessageActivity;

public class Rating1 extends MessageActivity {
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // private methods

    private void openFeedback(View view) {
        // Request code 48 is not checked in onActivityResult, so any returning screen closes this
        // one, a cancelled feedback included.
        startForResult(Feedback.class, 48);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // protected methods

    // ## OVERRIDE ## //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    // ## OVERRIDE ## //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply texts
        setToolbarTitle(R.string.rate_and_review);
        setIcon(R.drawable.ic_star_rate_white_18px);
        setHeadline(R.string.thank_you);
        // The literal "1" replaces every %1% marker in the your_rating text to form the subtitle.
        setSubtitle(getString(R.string.your_rating).replace("%1%", "1"));
        setMessage(R.string.we_value_your_feedback);
        setDetails(R.string.we_would_be_happy);
        setActionLabel(R.string.give_feedback);

        // add events
        setActionListener(this::openFeedback);
    }
}
