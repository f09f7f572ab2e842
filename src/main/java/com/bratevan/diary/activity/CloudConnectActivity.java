/*
 * Logs a user into a cloud account. The login button, or the password field's done action,
 * validates email and password, then login checks the network, shows progress and starts
 * LoginTask, which posts the app version, the email and the URL-encoded password to account/login.
 * onPostExecute turns the reply into either an error message or a token; on success the token and
 * email are saved in AppPreferences, a login event is logged and the screen closes. The forgot
 * link opens CloudPasswordResetActivity with the typed email.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.AppPreferences;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudConnectActivity extends BaseActivity2 {

    private ProgressBar progressView;
    private View defaultView;

    private AutoCompleteTextView emailInput;
    private EditText passwordInput;

    /**
     * Keeps the activity through a weak reference so a pending request does not hold a destroyed
     * activity; both steps return early once it is cleared.
     */
    private static class LoginTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<CloudConnectActivity> activityRef;
        private final String email;
        private final String password;

        LoginTask(CloudConnectActivity context, String email,String password) {
            activityRef = new WeakReference<>(context);
            this.email = email;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... arg) {
            CloudConnectActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            String response;
            try {
                HashMap<String, String> params = new HashMap<>();
                // Concatenating with an empty string turns the version into text, since the map
                // holds only strings.
                params.put("version", "" + activity.getAppVersion());
                params.put("email", email);
                // Only the password is URL-encoded, for example a+b becomes a%2Bb; the email is
                // sent as typed.
                params.put("password", URLEncoder.encode(password, "UTF-8"));
                response = Analytics.request(activity, "account/login", params);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                response = "EncodingError";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String resp) {
            CloudConnectActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The response carries the session token, so only its presence is logged
            Logger.log("Response received : " + (resp != null));
            activity.showProgress(false);
            // Checks run in order: no reply, the encoding marker, the No diary reply, and
            // otherwise the reply is parsed as JSON holding a token.
            if (resp == null) {
                activity.showMessage(R.string.could_not_connect_to_server);
            } else if ("EncodingError".equals(resp)) {
                activity.showMessage(R.string.an_error_occurred);
            } else if ("No diary".equals(resp)) {
                activity.showMessage(R.string.invalid_login);
            } else {
                try {
                    JSONObject json = new JSONObject(resp);
                    // getString throws JSONException when the key is missing, so a reply without a
                    // token ends in the catch below; a present but empty token counts as a failed
                    // login.
                    String token = json.getString("token");
                    if (token.length() == 0) {
                        activity.showMessage(R.string.invalid_login);
                    } else {
                        // Token and email are stored and saved together before finishing, so
                        // CloudBackupActivity later sends this token.
                        AppPreferences appPreferences = new AppPreferences(activity);
                        appPreferences.setToken(token);
                        appPreferences.setEmail(email);
                        appPreferences.save();

                        activity.analytics.logEvent("login", new Bundle());
                        activity.finish();
                    }
                } catch (JSONException e) {
                    Logger.log("Login failed, invalid json : " + e.getMessage());
                    activity.showMessage(R.string.an_error_occurred);
                }
            }
        }
    }

    /**
     * Short-circuits, so the password is checked only when the email passes and at most one field
     * shows an error per attempt.
     */
    private boolean validateInput() {
        return validateEmail() && validatePassword();
    }

    /**
     * Unlike the backup and reset screens, only the pattern is checked here, with no minimum
     * length.
     */
    private boolean validateEmail() {
        boolean ok;
        emailInput.setError(null);
        if (emailInput.length() < 1) {
            showMessage(R.string.mandatory);
            emailInput.setError(getString(R.string.mandatory));
            emailInput.requestFocus();
            ok = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.getText()).matches()) {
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

    private boolean validatePassword() {
        passwordInput.setError(null);
        if (passwordInput.length() < 1) {
            showMessage(R.string.mandatory);
            passwordInput.setError(getString(R.string.mandatory));
            passwordInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Hides the keyboard first, so it is hidden even when a missing network stops the login.
     */
    private void login() {
        Logger.log("login()");

        hideKeyboard(passwordInput);

        if (!isNetworkAvailable()) {
            showNoConnection();
            return;
        }

        showProgress(true);
        new LoginTask(this, emailInput.getText().toString(), passwordInput.getText().toString()).execute();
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_connect);

        progressView = (ProgressBar) findViewById(R.id.progress_view);
        defaultView = findViewById(R.id.default_view);

        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText(R.string.connect_with_cloud_account);
        // ACTION BAR

        findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emailInput = (AutoCompleteTextView) findViewById(R.id.email);
        passwordInput = (EditText) findViewById(R.id.password);
        // Gives the password field the default typeface, the same as the other inputs, instead of
        // any font its input type may pick.
        passwordInput.setTypeface(Typeface.DEFAULT);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Typing debug as the email turns on debug mode in userInfo; validation still runs
                // afterwards and, as debug is not a valid address, stops with the invalid-email
                // message.
                if (emailInput.getText().toString().equalsIgnoreCase("debug")) {
                    userInfo.enableDebug();
                    Logger.log("Debug enabled");
                    showMessage("Debug enabled");
                }
                if (validateInput()) {
                    login();
                }
            }
        });

        findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CloudConnectActivity.this, CloudPasswordResetActivity.class);
                // CloudPasswordResetActivity reads this email extra in onCreate to prefill its own
                // field.
                intent.putExtra("email", emailInput.getText().toString());
                startActivityForResult(intent, 0);
            }
        });

        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The next action moves focus to the password only for a valid email; returning
                // true in every case marks the action handled.
                if ((id == EditorInfo.IME_ACTION_NEXT) && validateEmail()) {
                    passwordInput.requestFocus();
                }
                return true;
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The done action checks the password before the email, the reverse of
                // validateInput, so an empty password is reported first here.
                if (id == EditorInfo.IME_ACTION_DONE && validatePassword() && validateEmail()) {
                    login();
                    return false;
                }
                return true;
            }
        });

        // Prefills only on first creation, preferring the account email and falling back to the
        // device email.
        if (savedInstanceState == null) {
            if (userInfo.hasEmail()) {
                emailInput.setText(userInfo.getEmail());
            } else {
                if (userInfo.hasDeviceEmail()) {
                    emailInput.setText(userInfo.getDeviceEmail());
                }
            }
        }

        findViewById(R.id.dummy).requestFocus();
    }
}
