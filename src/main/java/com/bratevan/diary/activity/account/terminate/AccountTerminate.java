/*
 * Screen that deletes the user's cloud account once a confirmation checkbox is ticked and the
 * device is online. terminateAccount checks those two conditions, swaps the form for a progress
 * view and starts TerminateTask. The task posts the stored token off the main thread and maps the
 * server's reply to an error message. On success it wipes local diary data and account preferences
 * instead. The done screen is opened with request code 19, and returning from it finishes this
 * activity with RESULT_OK.
 */
package com.bratevan.diary.activity.account.terminate;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.bratevan.diary.R;

import base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import util.AppLog;
import util.AppUtils;
import com.bratevan.diary.database.DiaryDatabase;

public class AccountTerminate extends BaseActivity {

    private View formView;
    private View progressView;
    private CheckBox confirmBox;


    /**
     * Holds the activity only through a weak reference, so a pending request does not keep a
     * closed screen alive; both callbacks stop early when the reference has been cleared.
     */
    private static class TerminateTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<AccountTerminate> activityRef;

        TerminateTask(AccountTerminate activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Waits one second before posting, so the progress view stays up at least that long.
            AppUtils.sleep(1000);
            AccountTerminate act = activityRef.get();

            if (null == act) {
                return null;
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("token", act.prefs.getToken());

            // The reply string reaches onPostExecute on the main thread; a null from here is shown
            // there as a server error.
            return act.postRequest("api52/account/terminate", params);

        }

        @Override
        protected void onPostExecute(String response) {

            DiaryDatabase db;
            AppLog.debug("Response : " + response);
            AccountTerminate act = activityRef.get();

            if (null == act) {
                AppLog.debug("act is null");
            } else if (null == response) {
                act.showServerError(true);
            } else if (response.contains("maintenance")) {
                act.showMaintenanceError(true);
            } else if ("account_not_found_error".equalsIgnoreCase(response)) {
                act.showAccountNotFoundError(act.prefs.getEmail());
            } else if ("database_error".equals(response)) {
                act.showDatabaseError();
            } else if ("account_deleted".equals(response)) {

                // Delete all local data
                db = DiaryDatabase.getInstance(act);
                // Clears entries, media and pending items, then account and sync preferences, all
                // before the done screen opens.
                db.clearEntries();
                db.clearMedia();
                db.clearPending();
                act.prefs.clearAccount();
                act.prefs.clearSync();
                act.startForResult(AccountTerminateDone.class, 19);
                act.analytics.logEvent("terminate_account", new Bundle());
            } else {
                act.showError(true,"unknown_error");
            }

            // Runs after every outcome, bringing the form back whenever the activity still exists.
            if (null != act) {
                act.setProgressVisible(false);
            }
        }
    }


    private void onConfirmClick(View view) {
        terminateAccount();
    }


    private void setProgressVisible(boolean show) {

        // Shows the progress UI and hides the form.
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            formView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
        }
    }


    private void terminateAccount() {

        // Clears an earlier error first so it does not stay on the box after it is ticked.
        confirmBox.setError(null);

        // Is confirmed?
        if (!confirmBox.isChecked()) {

            confirmBox.setError(getString(R.string.termination_not_confirmed));
            showToast(R.string.termination_not_confirmed);
            confirmBox.requestFocus();

        } else {

            // Is an internet connection available?
            if (!AppUtils.isOnline(this)) {
                showOfflineError(true);
            } else {
                setProgressVisible(true);
                new TerminateTask(this).execute();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_terminate);
        setToolbarTitle(R.string.account);

        formView = findViewById(R.id.form);
        progressView = findViewById(R.id.progress);

        Button confirmButton = (Button) findViewById(R.id.action);
        confirmBox = (CheckBox) findViewById(R.id.confirm);

        confirmButton.setOnClickListener(view -> onConfirmClick(view));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 19 is the request code used to open AccountTerminateDone; coming back from it reports
        // success to the caller and closes this screen as well.
        if (requestCode == 19) {
            setResult(RESULT_OK);
            finish();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }

        // Consumes every menu item; only the home arrow does anything, acting like Back.
        return true;
    }
}
