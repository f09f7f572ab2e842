/*
 * Asks the backend to reset a forgotten password and send a new one by email. The address arrives
 * as the "email" extra of the starting Intent and is validated in resetPassword. ResetPasswordTask
 * then sends it as a query parameter. Plain-text replies either mark the field or show a toast,
 * and "Password changed" opens PasswordResetSuccess and closes this screen.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.password.reset.PasswordResetSuccess;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ForgotPasswordActivity extends TrackedActivity {

    private EditText email;
    private Button ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        email = (EditText) findViewById(R.id.mail);
        // The starting Intent must carry extras. LoginActivity supplies the text of its email
        // field, which may be empty.
        email.setText(getIntent().getExtras().getString("email"));
        email.requestFocus();

        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes this screen. Other items go to the superclass, and its
        // result is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Send nytt passord via e-post etter at e-post er validert.
     */
    public void resetPassword() {
        email.setError(null);

        if (email.length() < 1) {
            email.setError(getErrorText(R.string.field_required));
            email.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches() || email.getText().length() < 6) {
            email.setError(getErrorText(R.string.invalid_email));
            email.setSelection(email.getText().length());
            email.requestFocus();
        } else if (isNetworkAvailable()) {
            // The dialog shown here is dismissed in onPostExecute for every reply, null included.
            showProgressDialogNoTitle(R.string.loading);
            hideSoftInput(email);
            new ResetPasswordTask().execute();
        }
    }

    /**
     * AsyncTask for å resette passordet på server, som sender ut nytt passord på e-post.
     */
    private class ResetPasswordTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String encEmail = email.getText().toString();
            String response = null;
            try {
                encEmail = URLEncoder.encode(encEmail, "utf-8");
                response = getFromApi("account/reset_password?email=" + encEmail);
            } catch (UnsupportedEncodingException e) {
                log("Exception: " + e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            log("Response : " + response);
            dismissProgressDialog();
            // Replies are matched ignoring case, so "unknown email" and "Unknown email" take the
            // same branch. A null result or unmatched text gives the network-problem toast.
            if (response == null) {
                toast(R.string.network_problems);
            } else if (response.equalsIgnoreCase("Invalid email")) {
                email.setError(getErrorText(R.string.invalid_email));
                email.setSelection(email.getText().length());
                email.requestFocus();
            } else if (response.equalsIgnoreCase("Unknown email")) {
                email.setError(getErrorText(R.string.unknown_email));
                email.setSelection(email.getText().length());
                email.requestFocus();
            } else if (response.equalsIgnoreCase("Database error")) {
                toast(R.string.database_error);
            } else if (response.equalsIgnoreCase("Sending email failed")) {
                toast(R.string.email_sending_failed);
            } else if (response.equalsIgnoreCase("Password changed")) {
                startActivity(new Intent(ForgotPasswordActivity.this, PasswordResetSuccess.class));
                finish();
            } else {
                toast(R.string.network_problems);
            }
        }
    }
}
