/*
 * Confirmation screen for signing out. Tapping yes runs ClearRidsTask, which clears remote ids,
 * sync state and pending entries from the diary database on a background thread. Back on the main
 * thread, the task clears the session and account preferences, logs a sign_out event and opens the
 * done screen with request code 15. When that screen returns, this activity reports RESULT_OK and
 * closes; tapping no just closes it. The task holds the activity weakly, so each step does nothing
 * if the activity is already gone.
 */
package com.bratevan.diary.activity.account.sign_out;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.bratevan.diary.R;

import base.BaseActivity;

import java.lang.ref.WeakReference;

import com.bratevan.diary.database.DiaryDatabase;
import util.AppLog;

public class AccountSignOut extends BaseActivity {

    private void startSignOut() {
        ClearRidsTask task = new ClearRidsTask(this);
        task.execute();
    }

    private void onConfirmClick(View view) {
        startSignOut();
    }

    private void onCancelClick(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 15 is the only code the task uses. The result code is not checked, so leaving
        // the done screen by back also finishes this screen with RESULT_OK.
        if (requestCode == 15) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_signout);

        setToolbarTitle(R.string.account);

        findViewById(R.id.yes).setOnClickListener(view -> onConfirmClick(view));
        findViewById(R.id.no).setOnClickListener(view -> onCancelClick(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
        }
        // Returns true for every item, which marks every menu selection as handled; only the home
        // item navigates back.
        return true;
    }

    /**
     * Clears the locally stored account data in the background, then shows the sign-out confirmation.
     */
    private static class ClearRidsTask extends AsyncTask<Void, Void, String> {
        /**
         * Weak so a pending task does not keep a closed activity alive. Both steps re-read it and
         * skip their work once it has been collected.
         */
        private final WeakReference<AccountSignOut> activityRef;

        private ClearRidsTask(final AccountSignOut act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected String doInBackground(final Void... voids) {
            AccountSignOut act = activityRef.get();
            if (act != null) {
                DiaryDatabase db = DiaryDatabase.getInstance(act);
                db.clearRemoteIds();
                db.clearSyncState();
                db.clearPending();
            }
            // The result is unused. onPostExecute runs its own null check and does not know
            // whether the database was cleared.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            AccountSignOut act = activityRef.get();
            if (act != null) {
                AppLog.debug("ClearRidsFromDBTask done!");
                // Preferences are cleared on the main thread, only after the database work, and
                // only while the activity still exists.
                act.prefs.clearSession();
                act.prefs.clearAccount();
                act.analytics.logEvent("sign_out", new Bundle());
                act.startForResult(AccountSignOutDone.class, 15);
            }
        }
    }
}
