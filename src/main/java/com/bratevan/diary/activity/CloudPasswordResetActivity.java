/*
 * Requests a password reset email for an address. A tap on the default view or the send key runs
 * validateEmail and then requestReset, which checks the network, shows progress and starts
 * PasswordResetTask with the email and device language for account/reset_password. onPostExecute
 * restores the form, compares the reply ignoring case and either shows an error or confirms that
 * the email was sent and closes.
 */
package com.bratevan.diary.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CloudPasswordResetActivity extends BaseActivity2 {

    private ProgressBar progressView;
    private View defaultView;

    private AutoCompleteTextView emailInput;

    /**
     * Expects a validated address; the text is read once here and handed to the task.
     */
    private void requestReset() {
        if (!isNetworkAvailable()) {
            showNoConnection();
            return;
        }

        showProgress(true);
        hideKeyboard(emailInput);
        new PasswordResetTask(this, emailInput.getText().toString()).execute();
    }

    /**
     * Holds the activity weakly, so a destroyed activity is not kept alive by the request; both
     * steps return early once it is gone.
     */
    private static class PasswordResetTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<CloudPasswordResetActivity> activityRef;
        private final String email;

        PasswordResetTask(CloudPasswordResetActivity context, String email) {
            activityRef = new WeakReference<>(context);
            this.email = email;
        }

        @Override
        protected String doInBackground(Void... arg) {
            Context context = activityRef.get();
            if (context == null) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("lang", Locale.getDefault().getLanguage());
            return Analytics.request(context, "account/reset_password", params);
        }

        @Override
        protected void onPostExecute(String resp) {
            CloudPasswordResetActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            Logger.log("Response : " + resp);
            activity.showProgress(false);
            // Replies are matched ignoring case, so PASSWORD CHANGED counts like Password changed;
            // unrecognised replies give the generic error.
            if (resp == null) {
                activity.showMessage(R.string.could_not_connect_to_server);
            } else if ("Password changed".equalsIgnoreCase(resp)) {
                activity.showMessage(R.string.password_email_sent);
                activity.finish();
            } else if ("Invalid email".equalsIgnoreCase(resp)) {
                activity.showMessage(R.string.invalid_email);
            } else if ("Unknown email".equalsIgnoreCase(resp)) {
                activity.showMessage(R.string.password_email_sent);
                activity.finish();
            } else {
                activity.showMessage(R.string.an_error_occurred);
            }
        }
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
        setContentView(R.layout.activity_cloud_password_reset);
        progressView = (ProgressBar) findViewById(R.id.progress_view);
        defaultView = findViewById(R.id.default_view);

        // ACTION BAR
        TextView title = (TextView) findViewById(R.id.tb_title);

        // CONTENT
        emailInput = (AutoCompleteTextView) findViewById(R.id.email);
        emailInput.clearFocus();
        emailInput.setTextColor(getResources().getColor(android.R.color.black));

        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Send with a valid address starts the request and returns false; any other action
                // or an invalid address returns true, marking it handled.
                if (id == EditorInfo.IME_ACTION_SEND && validateEmail()) {
                    requestReset();
                    return false;
                }
                return true;
            }
        });

        title.setText(R.string.request_password);

        findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudPasswordResetActivity.this.finish();
            }
        });

        // CloudConnectActivity passes the typed email in this extra; when it is absent the field
        // is left as the layout sets it.
        String email = getIntent().getStringExtra("email");
        if (email != null) {
            emailInput.setText(email);
        }

        // The whole default view acts as the submit control, and showProgress hides it while a
        // request runs.
        findViewById(R.id.default_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateEmail()) {
                    requestReset();
                }
            }
        });
    }

    /**
     * Returning true marks the home item consumed; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
