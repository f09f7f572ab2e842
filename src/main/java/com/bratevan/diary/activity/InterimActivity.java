/*
 * Shows a screen whose sign-up and sign-in buttons each get a click listener bound to this
 * activity. The screen closes itself, with a tracked event, when an activity it started returns
 * RESULT_OK or when Back is pressed.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.Bundle;

import com.bratevan.diary.R;

public class InterimActivity extends BaseActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed sign-up or sign-in (RESULT_OK) closes this screen as well.
        if (resultCode == RESULT_OK) {
            getTracker().track("InterimActivity", "FinishOnResult");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The tracker is reset after the back press, so the finish event is the first one recorded
        // after the reset.
        getTracker().reset();
        getTracker().track("InterimActivity", "FinishOnBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interim);
        initialize();

        findViewById(R.id.signup).setOnClickListener(new SignupClickListener(this));
        findViewById(R.id.login).setOnClickListener(new LoginClickListener(this));
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
