/*
 * Posts an email and the device language to account/reset_password in the background, then on the
 * main thread maps the server's text answer to a toast on the screen that asked. The screen is
 * held weakly, so a screen that is gone by then is neither kept alive nor touched. The screen
 * closes only when the answer counts as sent.
 */
package com.bratevan.diary.network;

import android.os.AsyncTask;
import android.widget.Toast;

import com.bratevan.diary.R;
import com.bratevan.diary.common.BaseActivity;
import com.bratevan.diary.core.Analytics;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * Asks the server to send a password-reset email, then shows its answer on the screen that asked,
 * which closes once the email is on its way.
 */
public class PasswordResetTask extends AsyncTask<Void, Void, String> {

    /**
     * Weak, so the running task does not keep a closed screen in memory.
     */
    private final WeakReference<BaseActivity> activityRef;
    private final String email;

    public PasswordResetTask(BaseActivity activity, String email) {
        activityRef = new WeakReference<>(activity);
        this.email = email;
    }

    @Override
    protected String doInBackground(Void... args) {
        BaseActivity activity = activityRef.get();
        if (activity == null) {
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("lang", Locale.getDefault().getLanguage());
        return Analytics.request(activity, "account/reset_password", params);
    }

    @Override
    protected void onPostExecute(String resp) {
        BaseActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        activity.showProgress(false);
        // Answers compare case-insensitively, and a null answer shows the connection message;
        // "Unknown email" gets the same sent message and close as "Password changed", and any
        // other text gets the generic error.
        int message;
        if (resp == null) {
            message = R.string.could_not_connect_to_server;
        } else if ("Password changed".equalsIgnoreCase(resp) || "Unknown email".equalsIgnoreCase(resp)) {
            message = R.string.password_email_sent;
        } else if ("Invalid email".equalsIgnoreCase(resp)) {
            message = R.string.invalid_email;
        } else {
            message = R.string.an_error_occurred;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        // Only the sent message closes the screen; on every error it stays open for another try.
        if (message == R.string.password_email_sent) {
            activity.finish();
        }
    }
}
