/*
 * Collects an email address, validates it, and has a background BackupTask ask the backend to
 * create a backup sent to that address. On the reply "Success" it opens BackupSuccessActivity and
 * closes this screen. The address starts as the "email" shared preference and is replaced by the
 * saved instance state after recreation. onSaveInstanceState writes it back to that state. The
 * task sends the address with the session token and maps each known plain-text reply to a field
 * error or a toast.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bratevan.diary.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BackupActivity extends TrackedActivity {

    private EditText email;
    private Button ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        email = (EditText) findViewById(R.id.mail);
        // The stored preference is applied first, so a saved instance state, when present,
        // overrides it on the next line.
        email.setText(getSharedPreferences().getString("email", "mail@example.com"));
        if (savedInstanceState != null)
            email.setText(savedInstanceState.getString("email"));
        hideSoftInput(email);

        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBackup();
            }
        });
    }

    private void createBackup() {
        email.setError(null);

        if (email.length() < 1) {
            email.setError(getErrorText(R.string.field_required));
            email.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches() || email.getText().length() < 6) {
            email.setError(getErrorText(R.string.invalid_email));
            email.setSelection(email.getText().length());
            email.requestFocus();
        } else if (isNetworkAvailable()) {
            hideSoftInput(email);
            showProgressDialogNoTitle(R.string.loading);
            // The progress dialog opened above stays up until onPostExecute dismisses it, whatever
            // the reply.
            new BackupTask().execute();
        } else {
            toast(R.string.network_problems);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("email", email.getText().toString());

        super.onSaveInstanceState(outState);
    }

    private class BackupTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String encEmail = email.getText().toString();
            String res = null;

            try {
                encEmail = URLEncoder.encode(encEmail, "UTF-8");
                res = getFromApi("backup/create?" +
                        "email=" + encEmail +
                        "&token=" + getToken());
            } catch (UnsupportedEncodingException e) {
                log("Exception: " + e.getMessage());
            }

            return res;
        }

        @Override
        protected void onPostExecute(String response) {
            log("Response : " + response);
            dismissProgressDialog();

            // Replies are compared with equals, so they must match the server text exactly, case
            // included. A null result and any unmatched text both end in the network-problem
            // toast.
            if (response == null) {
                toast(R.string.network_problems);
            } else if (response.equals("Invalid email")) {
                email.setError(getErrorText(R.string.invalid_email));
                email.setSelection(email.getText().length());
                email.requestFocus();
            } else if (response.equals("No diary")) {
                toast(R.string.database_error);
            } else if (response.equals("No notes")) {
                toast(R.string.diary_is_empty);
            } else if (response.equals("Database error")) {
                toast(R.string.database_error);
            } else if (response.equals("Sending email failed")) {
                toast(R.string.email_sending_failed);
            } else if (response.equals("Success")) {
                startActivity(new Intent(BackupActivity.this, BackupSuccessActivity.class));
                finish();
            } else {
                toast(R.string.network_problems);
            }

        }
    }

}
