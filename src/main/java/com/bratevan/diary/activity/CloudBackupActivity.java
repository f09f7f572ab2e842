/*
 * Collects an email address, validates it and asks the server through Analytics.request to build a
 * backup of the diary and send it to that address. A tap on the default view or the keyboard's
 * send action runs validateEmail and then startBackup. startBackup checks the network, swaps the
 * form for a progress bar and starts BackupTask. The task posts the stored token, the email and
 * the device language to backup/create in the background, and its onPostExecute restores the form
 * and maps the reply text to a message, closing the screen only on success.
 */
package com.bratevan.diary.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.AppPreferences;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CloudBackupActivity extends BaseActivity2 {

    private View defaultView;
    private ProgressBar progressView;
    private AutoCompleteTextView emailInput;

    /**
     * Holds the activity only through a weak reference, so a task still running after the activity
     * is destroyed does not keep it alive; both steps check the reference and do nothing once it
     * is cleared.
     */
    private static class BackupTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<CloudBackupActivity> activityRef;
        private final String email;

        private BackupTask(CloudBackupActivity context, String email) {
            activityRef = new WeakReference<>(context);
            this.email = email;
        }

        @Override
        protected String doInBackground(Void... arg) {
            Context context = activityRef.get();
            if (context == null) {
                return null;
            }
            // The token read here is the one CloudConnectActivity saves in AppPreferences after a
            // successful login.
            AppPreferences appPreferences = new AppPreferences(context);
            Map<String, String> params = new HashMap<>();
            params.put("token", appPreferences.getToken());
            params.put("email", email);
            // Only the language code of the default locale is sent, for example en for English.
            params.put("lang", Locale.getDefault().getLanguage());
            return Analytics.request(context, "backup/create", params);
        }

        @Override
        protected void onPostExecute(String resp) {
            CloudBackupActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            Logger.log("Response : " + resp);
            // Progress is hidden before any message so the form can be used again for a retry;
            // only the Success branch then finishes the activity.
            activity.showProgress(false);
            // Each known reply string selects a message; several server errors share the generic
            // message, and any unrecognised reply falls through to that same message.
            if (resp == null) {
                activity.showMessage(R.string.could_not_connect_to_server);
            } else if (resp.equals("Invalid email")) {
                activity.showMessage(R.string.invalid_email);
            } else if (resp.equals("No diary") || resp.equals("Database error") || resp.equals("Sending email failed")) {
                activity.showMessage(R.string.an_error_occurred);
            } else if (resp.equals("No notes")) {
                activity.showMessage(R.string.diary_is_empty);
            } else if (resp.equals("Success")) {
                activity.showMessage(R.string.backup_completed);
                activity.finish();
            } else {
                activity.showMessage(R.string.an_error_occurred);
            }
        }
    }

    /**
     * Expects validateEmail to have passed; the field text is read once here, so the task keeps
     * this snapshot even if the user edits the field later.
     */
    private void startBackup() {
        if (!isNetworkAvailable()) {
            showNoConnection();
            return;
        }
        hideKeyboard(emailInput);
        showProgress(true);
        new BackupTask(this, emailInput.getText().toString()).execute();
    }

    private void showProgress(boolean show) {
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            defaultView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            defaultView.setVisibility(View.VISIBLE);
        }
    }

    private boolean validateEmail() {
        boolean ok;
        emailInput.setError(null);
        if (emailInput.length() < 1) {
            showMessage(R.string.mandatory);
            emailInput.setError(getString(R.string.mandatory));
            emailInput.requestFocus();
            ok = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.getText()).matches() || emailInput.getText().length() < 6) {
            showMessage(R.string.invalid_email);
            emailInput.setError(getString(R.string.invalid_email));
            emailInput.setSelection(emailInput.getText().length());
            emailInput.requestFocus();
            ok = false;
        } else {
            ok = true;
        }
        return ok;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_backup);

        emailInput = (AutoCompleteTextView) findViewById(R.id.email);
        emailInput.clearFocus();

        // For the send action with a valid address the backup starts and false is returned; any
        // other action or an invalid address returns true, marking the action handled.
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEND && validateEmail()) {
                    startBackup();
                    return false;
                }
                return true;
            }
        });

        emailInput.setTextColor(getResources().getColor(android.R.color.black));

        // Prefills only on first creation, preferring the account email over the device email; on
        // recreation the field keeps its restored text.
        if (savedInstanceState == null) {
            String email = userInfo.getEmail();
            if (email != null) {
                emailInput.setText(email);
            } else {
                if (userInfo.hasDeviceEmail()) {
                    emailInput.setText(userInfo.getDeviceEmail());
                }
            }
        }

        hideKeyboard(emailInput);
        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText(R.string.create_backup);

        findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudBackupActivity.this.finish();
            }
        });

        defaultView = findViewById(R.id.default_view);
        defaultView.setVisibility(View.VISIBLE);
        // The whole default view acts as the start control, and showProgress hides it while a
        // request runs, so it cannot be tapped again meanwhile.
        defaultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateEmail()) {
                    startBackup();
                }
            }
        });

        progressView = (ProgressBar) findViewById(R.id.progress_view);
        // Moves focus to the dummy view so the email field does not start focused.
        findViewById(R.id.dummy).requestFocus();
    }
}
