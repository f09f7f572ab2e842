/*
 * A click handler that starts AccountSignUp from the given activity for a result; the activity's
 * onActivityResult receives it under request code 0.
 */
package com.bratevan.diary.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bratevan.diary.activity.account.signup.AccountSignUp;

/** Opens the sign-up screen for a result. */
public class SignupClickListener implements View.OnClickListener {

    private final Activity activity;

    public SignupClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // LoginClickListener uses the same request code.
        activity.startActivityForResult(new Intent(activity, AccountSignUp.class), 0);
    }
}
