/*
 * Lets a signed-in user change the password. changePassword checks the three fields in order, then
 * ChangePasswordTask posts the current and new password with the session token. A known plain-text
 * reply marks the field at fault. Any other reply is parsed as JSON, and its "token" replaces the
 * stored one before PasswordChangeSuccess is opened and this screen closes.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.password.change.PasswordChangeSuccess;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends TrackedActivity {

    private EditText curPassword;
    private EditText newPassword1;
    private EditText newPassword2;
    private Button ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        curPassword = (EditText) findViewById(R.id.current_password);
        newPassword1 = (EditText) findViewById(R.id.new_password1);
        newPassword2 = (EditText) findViewById(R.id.new_password2);
        curPassword.requestFocus();

        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * Legger inn nytt passord etter passord-validering.
     */
    public void changePassword() {
        curPassword.setError(null);
        newPassword1.setError(null);
        newPassword2.setError(null);

        // Checks stop at the first failure, so only one field is marked per tap. With an empty
        // current password and a new password of "abc", only the current field gets an error.
        if (curPassword.length() < 1) {
            curPassword.setError(getErrorText(R.string.field_required));
            curPassword.requestFocus();
        } else if (newPassword1.length() < 1) {
            newPassword1.setError(getErrorText(R.string.field_required));
            newPassword1.requestFocus();
        } else if (newPassword1.length() < 6) {
            newPassword1.setError(getErrorText(R.string.password_invalid));
            newPassword1.requestFocus();
        } else if (newPassword2.length() < 1) {
            newPassword2.setError(getErrorText(R.string.field_required));
            newPassword2.requestFocus();
        } else if (!newPassword2.getText().toString().equals(newPassword1.getText().toString())) {
            newPassword2.setError(getErrorText(R.string.must_match_new_password));
            newPassword2.setSelection(newPassword2.getText().length());
            newPassword2.requestFocus();
        } else if (isNetworkAvailable()) {
            showProgressDialogNoTitle(R.string.loading);
            hideSoftInput(newPassword2);
            new ChangePasswordTask().execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The home (up) button closes this screen. Other items go to the superclass, and its
        // return value is passed on.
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
     * AsyncTask for å bytte passord på server.
     * Returnerer nytt token ved suksess.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Both passwords are URL-encoded so that characters such as & or = cannot split the
            // form body into extra fields; "p&w" is sent as "p%26w".
            String encCurPassword = curPassword.getText().toString();
            String encNewPassword = newPassword1.getText().toString();
            String response = null;
            try {
                encCurPassword = URLEncoder.encode(encCurPassword, "utf-8");
                encNewPassword = URLEncoder.encode(encNewPassword, "utf-8");
                response = postToApi("account/update_password",
                        "cp=" + encCurPassword +
                        "&np=" + encNewPassword +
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
            // Known error texts are matched ignoring case. Every other reply, including a success,
            // is expected to be a JSON object with a "token" field.
            if (response == null) {
                toast(R.string.network_problems);
            } else if (response.equalsIgnoreCase("Password Invalid")) {
                newPassword1.setError(getErrorText(R.string.password_invalid));
                newPassword1.setSelection(newPassword1.getText().length());
                newPassword1.requestFocus();
            } else if (response.equalsIgnoreCase("Incorrect password")) {
                curPassword.setError(getErrorText(R.string.incorrect_password));
                curPassword.setSelection(curPassword.getText().length());
                curPassword.requestFocus();
            } else {
                // A reply that is not JSON, or that has no "token", throws JSONException and is
                // reported as a network problem.
                try {
                    JSONObject json = new JSONObject(response);
                    String newToken = json.getString("token");
                    // An empty token counts as a failed update, and the stored token is left
                    // unchanged.
                    if (newToken.length() == 0) {
                        log("Update password failed. Invalid token returned");
                        toast(R.string.update_failed);
                    } else {
                        // The new token is written only when a token is already stored, so it
                        // replaces an existing one and never adds one where none was kept.
                        if (getSharedPreferences().getString("token", null) != null)
                            getSharedPreferences().edit().putString("token", newToken).commit();
                        startActivity(new Intent(ChangePasswordActivity.this, PasswordChangeSuccess.class));
                        ChangePasswordActivity.this.finish();
                    }
                } catch (JSONException e) {
                    log("Update password failed, invalid json : " + e.getMessage());
                    toast(R.string.network_problems);
                }
            }
        }
    }
}
