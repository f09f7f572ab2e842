/*
 * Signs the user in and routes to the other account screens. login validates the email and
 * password, and LoginTask posts them to the backend. A JSON reply with a non-empty "token" is
 * stored in shared preferences with the remember flag and email, and then NoteListActivity
 * replaces this screen. Sign-up and forgot-password are opened for a result, carrying the typed
 * email, and a SUCCESS result from either one closes this screen. The back key shows a quit dialog
 * instead of leaving.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bratevan.diary.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends TrackedActivity {

    /**
     * These are request codes for the two child screens. SUCCESS is a result code, so it sharing
     * the value 1 with PASSWORD does not clash.
     */
    public static final int PASSWORD = 1;
    public static final int SIGNUP = 2;
    public static final int SUCCESS = 1;

    private EditText email;
    private EditText password;
    private ToggleButton remember;
    private Button login;
    private Button signup;
    private TextView forgot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        email = (EditText) findViewById(R.id.mail);
        password = (EditText) findViewById(R.id.password);
        remember = (ToggleButton) findViewById(R.id.remember);
        forgot = (TextView) findViewById(R.id.forgot);

        // In development mode the fields start filled with fixed test credentials.
        if (isDevMode()) {
            email.setText("tester@mail.example");
            password.setText("PASSWORD_PLACEHOLDER");
        }

        login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        signup = (Button) findViewById(R.id.signup);
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignupActivity();
            }
        });

        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startForgotPasswordActivity();
            }
        });
    }

    /**
     * Logger inn bruker etter input-validering.
     */
    private void login() {
        log("login()");
        // The keyboard is hidden and old errors are cleared before validation, so only the field
        // that fails this time shows an error.
        hideSoftInput(password);
        email.setError(null);
        password.setError(null);

        if (email.length() < 1) {
            email.setError(getErrorText(R.string.field_required));
            email.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
            email.setError(getErrorText(R.string.invalid_email));
            email.setSelection(email.getText().length());
            email.requestFocus();
        } else if (password.length() < 1) {
            password.setError(getErrorText(R.string.field_required));
            password.requestFocus();
        } else if (isNetworkAvailable()) {
            new LoginTask().execute();
        }
    }

    @Override
    public void onBackPressed() {
        log("back-pressed");
        showQuitDialog();
    }

    private void startNoteListActivty() {
        log("startNoteListActivty()");
        startActivity(new Intent(LoginActivity.this, NoteListActivity.class));
        // finish removes the login screen from the back stack, so pressing back in the note list
        // does not return here.
        finish();
    }

    private void startForgotPasswordActivity() {
        Intent i = new Intent(this, ForgotPasswordActivity.class);
        // The typed email is passed on as the "email" extra, which ForgotPasswordActivity reads
        // when it starts.
        i.putExtra("email", email.getText().toString());
        startActivityForResult(i, PASSWORD);
    }

    @Override
    protected void startSignupActivity() {
        Intent i = new Intent(this, SignupActivity.class);
        i.putExtra("email", email.getText().toString());
        startActivityForResult(i, SIGNUP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult() requestCode: " + requestCode + ", resultCode: " + resultCode);
        // Only the result code is checked, so SUCCESS from either child screen closes this one,
        // whatever the request code.
        if (resultCode == SUCCESS) {
            finish();
        }
    }

    /**
     * AsyncTask for å logge inn bruker på server og ved suksess sende bruker videre til NoteList.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog opens here, on the UI thread before the request, and closes in
            // onPostExecute.
            showProgressDialogNoTitle(R.string.loading);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String encEmail = email.getText().toString();
            String encPassword = password.getText().toString();
            String response = null;
            try {
                encEmail = URLEncoder.encode(encEmail, "utf-8");
                // URL-encoding keeps & or = in the email or password from splitting the form body;
                // "p&w" is sent as "p%26w".
                encPassword = URLEncoder.encode(encPassword, "utf-8");
                response = postToApi("account/login", "email=" + encEmail + "&password=" + encPassword);
            } catch (UnsupportedEncodingException e) {
                log("Exception: " + e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            log("Response : " + response);
            dismissProgressDialog();
            if (response == null) {
                toast(R.string.network_problems);
            } else if (response.equalsIgnoreCase("No diary")) {
                toast(R.string.invalid_login);
            } else {
                try {
                    JSONObject json = new JSONObject(response);
                    String token = json.getString("token");
                    if (token.length() == 0) {
                        toast(R.string.invalid_login);
                    } else {
                        // All four values are written in one commit before the note list starts.
                        // "account_created" becomes true on every successful sign-in, and
                        // "remember" records the state of the toggle.
                        SharedPreferences.Editor editor = getSharedPreferences().edit();
                        editor.putBoolean("remember", remember.isChecked());
                        editor.putString("token", token);
                        editor.putString("email", email.getText().toString());
                        editor.putBoolean("account_created", true);
                        editor.commit();
                        startNoteListActivty();
                    }
                } catch (JSONException e) {
                    log("Login failed, invalid json : " + e.getMessage());
                    toast(R.string.network_problems);
                }
            }
        }
    }
}
