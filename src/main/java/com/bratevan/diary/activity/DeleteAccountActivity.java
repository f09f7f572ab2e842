/*
 * Deletes the user's account after asking for the password. deleteAccount checks the password's
 * length, then DeleteTask posts it with the session token and reads a plain-text reply. On
 * "Account deleted" all shared preferences are cleared and the done screen opens. This screen then
 * closes with LoginActivity.SUCCESS as its result.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.terminate.AccountTerminateDone;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeleteAccountActivity extends TrackedActivity {

    private EditText password;
    private Button ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        password = (EditText) findViewById(R.id.password);
        password.requestFocus();

        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteAccount();
            }
        });

        hideSoftInput(password);
    }

    private void deleteAccount() {
        // Checks stop at the first failure. An empty field reports a required field, and one to
        // five characters, such as "abc", report the too-short error.
        if (password.length() < 1) {
            password.setError(getErrorText(R.string.field_required));
            password.requestFocus();
        } else if (password.length() < 6) {
            password.setError(getErrorText(R.string.too_short));
            password.requestFocus();
        } else if (isNetworkAvailable()) {
            showProgressDialogNoTitle(R.string.loading);
            hideSoftInput(password);
            new DeleteTask().execute();
        }
    }


    /**
     * AsyncTask for å slette konto på server.
     */
    private class DeleteTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String response = null;
            try {
                // URL-encoding keeps characters such as & or + in the password from altering the
                // form body; "a+b" is sent as "a%2Bb".
                String encPassword = URLEncoder.encode(password.getText().toString(), "UTF-8");
                response = postToApi("account/delete",
                        "pw=" + encPassword +
                        "&token=" + getToken());
            } catch (UnsupportedEncodingException e) {
                log("Exception: " + e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            log("Response : " + response);
            dismissProgressDialog();
            // Replies are compared exactly, case included. A null result and any unmatched text
            // both give the network-problem toast.
            if (response == null) {
                toast(R.string.network_problems);
            } else if (response.equals("Incorrect password")) {
                password.setError(getErrorText(R.string.incorrect_password));
                password.setSelection(password.getText().length());
                password.requestFocus();
            } else if (response.equals("Database error")) {
                toast(R.string.database_error);
            } else if (response.equals("Account deleted")) {
                // Clearing removes every stored preference, token and email included, before the
                // next screen starts.
                getSharedPreferences().edit().clear().commit(); // logger ut
                startActivity(new Intent(DeleteAccountActivity.this, AccountTerminateDone.class));
                // The result code SUCCESS equals 1. A caller that finishes on that code, as
                // LoginActivity.onActivityResult does, closes as well.
                setResult(LoginActivity.SUCCESS);
                finish();
            } else {
                toast(R.string.network_problems);
            }
        }
    }
}
