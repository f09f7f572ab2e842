/*
 * Signs the user in with an email and password. As in PasswordReset, a tap on the email field
 * opens the account picker; the password done action and the login button validate the form before
 * requestSignIn hides it and runs SignInTask. The task's onPostExecute either routes a server
 * error code to an error screen or, for a JSON reply with a non-empty token, stores the token and
 * account email, clears sync state and opens AccountSignInDone with request 12, whose return
 * finishes this activity with RESULT_OK. The menu starts PasswordReset with request 8, and a
 * RESULT_OK from it is passed on as this activity's result.
 */
package com.bratevan.diary.activity.account.sign_in;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.password.reset.PasswordReset;
import com.bratevan.diary.views.TouchableEditText;

import base.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import util.AppLog;
import util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSignIn extends BaseActivity {

    private TouchableEditText emailField;
    private EditText passwordField;
    private View progressView;
    private ScrollView formView;
    /**
     * Set by the first single tap or by any double tap and never cleared, so a single tap opens
     * the account picker only once, while a double tap opens it every time.
     */
    private boolean tapHandled;

    /**
     * Typing "debug" as the email, in any case and with surrounding spaces, turns on debug mode
     * through prefs. The text then still goes through validateForm, where it fails the email
     * pattern because it has no address form.
     */
    private void submitIfValid() {
        final String debug = "debug";
        if ((emailField.getText() != null ? emailField.getText().toString().trim() : "").equalsIgnoreCase(debug)) {
            prefs.enableDebug();
            AppLog.debug("Debug enabled");
            showMessageText("Debug enabled");
        }
        if (validateForm()) {
            requestSignIn();
        }
    }

    private boolean onEmailTouch(final GestureDetector gestureDetector, View v, MotionEvent event) {
        emailField.performClick();
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Always returns true, so the default move to the next field is consumed and focus goes to the
     * password only when the address is valid.
     */
    private boolean onEmailEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_NEXT) {
            if (validateEmail()) {
                passwordField.requestFocus();
            }
        }
        return true;
    }

    /**
     * Checks the password before the email, the reverse of validateForm, so with both fields empty
     * the warning is for the password. It returns false after starting the request so the default
     * done handling still runs.
     */
    private boolean onPasswordEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_DONE && validatePassword() && validateEmail()) {
            requestSignIn();
            return false;
        }
        return true;
    }

    private void onButtonClick(View v) {
        submitIfValid();
    }

    /**
     * The keyboard is hidden before the online check, so it also closes when the offline error is
     * shown. The address is sent untrimmed.
     */
    private void requestSignIn() {
        AppLog.debug("login()");
        hideKeyboard(passwordField);
        if (AppUtils.isOnline(AccountSignIn.this)) {
            showProgress(true);
            final String email = emailField.getText() != null ? emailField.getText().toString() : "";
            new SignInTask(AccountSignIn.this, email, passwordField.getText().toString()).execute();
        } else {
            showOfflineError(true);
        }
    }

    private void showProgress(boolean show) {
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            formView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike PasswordReset, there is no minimum length here: only empty text and a failed email
     * pattern are rejected, each with its own warning and field error, and focus returns to the
     * field.
     */
    private boolean validateEmail() {
        emailField.setError(null);
        final String email = emailField.getText() != null ? emailField.getText().toString() : "";
        if (email.length() < 1) {
            showWarning(R.string.mandatory);
            emailField.setError(getString(R.string.mandatory));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showWarning(R.string.invalid_email);
            emailField.setError(getString(R.string.invalid_email));
            emailField.setSelection(email.length());
        } else {
            return true;
        }
        emailField.requestFocus();
        return false;
    }

    /**
     * Short-circuits, so the password is checked only after the email passes and at most one
     * warning appears.
     */
    private boolean validateForm() {
        return validateEmail() && validatePassword();
    }

    private boolean validatePassword() {
        passwordField.setError(null);
        // Counts the typed characters as they are, so a password made only of spaces passes.
        if (passwordField.length() < 1) {
            showWarning(R.string.mandatory);
            passwordField.setError(getString(R.string.mandatory));
            passwordField.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug("requestCode: " + requestCode + ", resultCode:" + resultCode);
        // Results for request 59 carry the chosen account name in the authAccount extra, and it
        // fills the field only if isValidEmail accepts it.
        if (requestCode == 59) {
            if (resultCode == RESULT_OK) {
                AppLog.debug(data.getStringExtra("accountType"));
                AppLog.debug(data.getStringExtra("authAccount"));
                final String selectedAccount = data.getStringExtra("authAccount");
                if (isValidEmail(selectedAccount)) {
                    emailField.setText(selectedAccount);
                    logEvent("email_picked");
                } else {
                    emailField.setError(getString(R.string.invalid_email));
                    showWarning(R.string.invalid_email);
                }
            } else if (resultCode == RESULT_CANCELED) {
                AppLog.debug("pick account cancelled");
            }
            findViewById(R.id.dummy).requestFocus();
        } else if (requestCode == 12) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK)
                setResult(RESULT_OK);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_signin);
        setToolbarTitle(R.string.account);
        emailField = (TouchableEditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.change_password);
        formView = (ScrollView) findViewById(R.id.form);
        progressView = findViewById(R.id.progress);
        Button mEmailSignInButton = (Button) findViewById(R.id.login);
        applyFont(emailField);
        applyFont(passwordField);

        // The first tap on the email field opens the account picker
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                tapHandled = true;
                pickAccount();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!tapHandled) {
                    tapHandled = true;
                    pickAccount();
                }
                return super.onSingleTapUp(e);
            }
        });
        emailField.setOnTouchListener((v, event) -> onEmailTouch(gestureDetector, v, event));

        emailField.setOnEditorActionListener(this::onEmailEditorAction);
        passwordField.setOnEditorActionListener(this::onPasswordEditorAction);
        mEmailSignInButton.setOnClickListener(this::onButtonClick);

        // Only on first creation: the stored account email takes priority over the last used
        // email, and text restored after recreation is kept.
        if (savedInstanceState == null) {
            if (prefs.hasAccountEmail()) {
                emailField.setText(prefs.getEmail());
            } else if (prefs.hasLastEmail()) {
                emailField.setText(prefs.getLastEmail());
            }
        }
        // Focus goes to the dummy view so the email field is not focused at launch; onResume
        // repeats this each time the screen returns.
        findViewById(R.id.dummy).requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_in, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.nav_forgot_password:
                final Intent intent = new Intent(this, PasswordReset.class);
                // Passes the current text, or "" when there is none; because the extra is then
                // never null, PasswordReset always writes it into its field.
                intent.putExtra("email", emailField.getText() != null ? emailField.getText().toString() : "");
                startActivityForResult(intent, 8);
                break;
            case R.id.nav_help:
                openHelp(true, "Q07");
                break;
        }
        // Returns true for every item, whether or not it was handled.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.dummy).requestFocus();
    }

    /**
     * Holds the activity through a WeakReference so that a finished activity can be collected
     * during the request; both callbacks stop early when it is gone.
     */
    private static class SignInTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<AccountSignIn> activityRef;
        private final String email;
        private final String password;

        SignInTask(AccountSignIn act, String email, String password) {
            this.activityRef = new WeakReference<>(act);
            this.email = email;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The one-second wait runs after the progress view is shown, so the progress view
            // stays up for at least that long.
            AppUtils.sleep(1000);
            final AccountSignIn act = activityRef.get();
            if (act == null)
                return null;

            String response = null;
            try {
                final HashMap<String, String> args = new HashMap<>();
                // The version code is sent as a decimal string, and lang and country come from the
                // default locale, for example "en" and "US".
                args.put("version", "" + AppUtils.getVersionCode(act));
                args.put("email", email);
                args.put("lang", Locale.getDefault().getLanguage());
                args.put("country", Locale.getDefault().getCountry());
                // The password is URL-encoded as UTF-8 before apiRequest gets it. If encoding
                // throws, the reply becomes "encoding_error", which onPostExecute maps to
                // showEncodingError.
                args.put("password", URLEncoder.encode(password, "UTF-8"));
                response = act.apiRequest("api52/account/login", args);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                response = "encoding_error";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // The response may carry the session token, so its content is not logged
            AppLog.debug("Response received : " + (response != null));
            // The exact error codes are matched ignoring case before the "maintenance" substring
            // test; a reply that matches none of them is parsed as JSON.
            final AccountSignIn act = activityRef.get();
            if (act == null) {
                AppLog.debug("act is null");
            } else if (response == null) {
                act.showServerError(true);
            } else if ("encoding_error".equalsIgnoreCase(response)) {
                act.showEncodingError(true);
            } else if ("no_account_error".equalsIgnoreCase(response)) {
                act.startActivityForResult(new Intent(act, AccountNotExistError.class).putExtra("email", email), 6);
            } else if ("contact_unknown_error".equalsIgnoreCase(response)) {
                act.showContactUnknownError(true, email);
            } else if ("invalid_login_error".equalsIgnoreCase(response)) {
                act.startForResult(AccountSignInInvalid.class, 13);
            } else if ("login_banned".equalsIgnoreCase(response)) {
                final Intent intent = new Intent(act, AccountBannedError.class);
                intent.putExtra("email", email);
                act.startActivityForResult(intent, 5);
            } else if (response.contains("maintenance")) {
                act.showMaintenanceError(true);
            } else {
                try {
                    final JSONObject json = new JSONObject(response);
                    // A reply that is not JSON throws in the constructor, and a missing "token"
                    // key throws in getString; both end in showInvalidResponseError. An empty
                    // token gets token_length_error instead.
                    final String token = json.getString("token");
                    if (token.length() == 0) {
                        act.showError(true, "token_length_error");
                    } else {
                        // Token and address are stored before clearSync and before the done
                        // screen opens with request 12.
                        act.prefs.setToken(token);
                        act.prefs.setAccountEmail(email);
                        act.prefs.clearSync();
                        act.analytics.logEvent("login", new Bundle());
                        act.startForResult(AccountSignInDone.class, 12);
                    }
                } catch (JSONException e) {
                    AppLog.debug("Login failed, invalid json : " + e.getMessage());
                    act.showInvalidResponseError();
                }
            }
            // Runs after every branch that had a live activity, so the form is visible again when
            // the user returns from any screen opened above.
            if (act != null) {
                act.showProgress(false);
            }
        }
    }
}
