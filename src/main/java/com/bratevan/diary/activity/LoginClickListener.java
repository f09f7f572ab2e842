/*
 * A click handler that starts AccountSignIn from the given activity, whose onActivityResult then
 * receives the outcome under request code 0.
 */
package com.bratevan.diary.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bratevan.diary.activity.account.sign_in.AccountSignIn;

/** Opens the sign-in screen for a result. */
public class LoginClickListener implements View.OnClickListener {

    private final Activity activity;

    public LoginClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // SignupClickListener uses the same request code 0.
        activity.startActivityForResult(new Intent(activity, AccountSignIn.class), 0);
    }
}
