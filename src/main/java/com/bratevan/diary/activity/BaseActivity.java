package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import base.Prefs;
import i1.RecoveryInfo;
import util.AppUtils;

/**
 * The base of the lock screens of this family (LockActivity, ForgotCodeActivity, InterimActivity,
 * and h1.BillingActivity's): the code lock's values, a tracker of screen events and the lock
 * session. A screen started with the "lockable" extra that resumes after the lock session ran
 * out, with a code set, shows LockActivity, which closes the task unless the code is right.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** How long (seconds) the lock stays open after a screen of the app was left. */
    private static final int LOCK_TIMEOUT = 30;
    private static final int REQUEST_UNLOCK = 4102;

    protected RecoveryInfo recoveryInfo;
    private Tracker tracker;
    private boolean unlocking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
        recoveryInfo = RecoveryInfo.getInstance();
        recoveryInfo.refresh();
    }

    /** Screen events, to the app's log. */
    protected static class Tracker {

        public void track(String category, String action) {
            Log.i("Event", category + " " + action);
        }

        /** Starts a new run of events. */
        public void reset() {
            Log.i("Event", "reset");
        }
    }

    protected Tracker getTracker() {
        if (tracker == null) tracker = new Tracker();
        return tracker;
    }

    /** Records that the screen opened. */
    protected void initialize() {
        getTracker().track(getClass().getSimpleName(), "Open");
    }

    /** The lock stays open for at least the next seconds (another app's flow is in front). */
    protected static void extendSession(int seconds) {
        new Prefs(AppUtils.getContext()).extendLockSession(seconds);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!unlocking && getIntent().getBooleanExtra("lockable", false) && recoveryInfo.getCode() != null
                && System.currentTimeMillis() > new Prefs(this).getLockSessionEnd()) {
            unlocking = true;
            startActivityForResult(new Intent(this, LockActivity.class), REQUEST_UNLOCK);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!unlocking) extendSession(LOCK_TIMEOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_UNLOCK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // LockActivity sets no result: it finishes when unlocked, and closes the task on Back.
        unlocking = false;
        extendSession(LOCK_TIMEOUT);
    }
}
