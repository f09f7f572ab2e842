/*
 * Asks the server to email the stored lock code to the stored recovery address. onSendClick checks
 * connectivity, swaps the form for a progress view and starts RecoveryTask. The task posts the
 * email, the URL-encoded code and the device language and country off the main thread. Each known
 * reply maps to its own message. On success CodelockRecoverDone opens with request code 24, and
 * returning from it finishes this screen with RESULT_OK.
 */
package com.bratevan.diary.activity.codelock;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratevan.diary.R;

import base.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import util.AppLog;
import util.AppUtils;

public class ForgotCode1 extends BaseActivity {


    private View progressView;
    private View formView;


    /**
     * Keeps only a weak reference, so a slow request does not hold on to a closed screen; both
     * callbacks stop early when it is cleared.
     */
    private static class RecoveryTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<ForgotCode1> activityRef;

        private RecoveryTask(ForgotCode1 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Waits one second before the request, keeping the progress view visible at least that
            // long.
            AppUtils.sleep(1000);
            ForgotCode1 act = activityRef.get();

            if (null == act) {
                return null;
            }

            HashMap<String, String> params = new HashMap<>();
            String email = act.prefs.getRecoveryEmail();
            String code = act.prefs.getCode();
            String response;

            params.put("email", email);

            try {
                // Only the code is URL-encoded as UTF-8; the other values are sent as read. If
                // encoding fails, no request is made and encoding_error is returned for
                // onPostExecute to report.
                params.put("code", URLEncoder.encode(code, "UTF-8"));
                // Language and country come from the default locale, for example "en" and "US".
                params.put("lang", Locale.getDefault().getLanguage());
                params.put("country", Locale.getDefault().getCountry());
                AppLog.debug("Post code recovery");
                response = act.postRequest("api52/coderecovery", params);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                response = "encoding_error";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            AppLog.debug("Response : " + response);
            ForgotCode1 act = activityRef.get();

            if (null == act) {
                AppLog.debug("act is null");
            } else if (null == response) {
                act.showServerError(false);
            } else if ("encoding_error".equalsIgnoreCase(response)) {
                // encoding_error is matched before the maintenance substring check, and every
                // exact code here is compared ignoring case.
                act.showEncodingError(false);
            } else if (response.contains("maintenance")) {
                act.showMaintenanceError(false);
            } else if ("params_error".equalsIgnoreCase(response)) {
                act.showError(false, "params_error");
            } else if ("email_invalid_error".equalsIgnoreCase(response)) {
                act.showError(false,"email_invalid_error");
            } else if ("contact_missing".equalsIgnoreCase(response)) {

                String email = act.prefs.getRecoveryEmail();
                act.showContactUnknownError(false, email);

            } else if ("contact_blocked".equalsIgnoreCase(response)) {

                String email = act.prefs.getRecoveryEmail();
                act.showContactBlockedError(false, email);

            } else if ("email_not_verified".equalsIgnoreCase(response)) {

                String email = act.prefs.getRecoveryEmail();
                act.showEmailNotVerifiedError(email, false);
                // An unverified email also closes this screen after the message is shown.
                act.finish();

            } else if ("email_speeding_error".equalsIgnoreCase(response)) {

                String email = act.prefs.getRecoveryEmail();
                act.showEmailSpeedingError(false, email);

            } else if ("ip_speeding_error".equalsIgnoreCase(response)) {
                act.showIpSpeedingError(false);
            } else if ("mailing_error".equalsIgnoreCase(response)) {

                String email = act.prefs.getRecoveryEmail();
                act.showEmailSendingError(false, email);

            } else if ("success".equalsIgnoreCase(response)) {
                act.startForResult(CodelockRecoverDone.class, 24);
            } else {
                // Any reply not listed above falls back to general_error.
                act.showError(false,"general_error");
            }

            // Brings the form back after every outcome while the activity still exists.
            if (null != act) {
                act.setSendingState(false);
            }
        }
    }


    private void onSendClick(View view) {

        // Connectivity is checked before anything else; when offline, no task is started and the
        // form stays visible.
        if (!AppUtils.isOnline(this.getApplicationContext())) { // no internet
            showOfflineError(false);
        } else {
            AppLog.debug("Pre SendTask");
            setSendingState(true);
            new RecoveryTask(this).execute();
        }
    }


    private void setSendingState(boolean show) {

        // Shows the progress UI and hides the form.
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            formView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 24) {
            setResult(RESULT_OK);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codelock_recovery);
        setToolbarTitle(R.string.codelock);

        formView = findViewById(R.id.form);
        TextView mailText = (TextView) findViewById(R.id.subtitle);
        Button sendButton = (Button) findViewById(R.id.action);
        progressView = findViewById(R.id.progress);
        // Shows the address the code will be sent to.
        mailText.setText(prefs.getRecoveryEmail());

        sendButton.setOnClickListener(view -> onSendClick(view));
    }
}
