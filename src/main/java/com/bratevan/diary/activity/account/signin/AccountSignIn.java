/*
 * Signs a user in with email and password. The form is validated first, then a background task
 * posts the credentials to the account/login endpoint and routes the reply. Each known reply
 * string opens an error message or an error screen. A JSON reply with a non-empty token stores the
 * token and email in prefs and opens the success screen. The form and a progress view swap
 * visibility while the request runs. The task holds the activity only through a weak reference, so
 * it does nothing once the activity is gone.
 */
package com.bratevan.diary.activity.account.signin;

import android.accounts.AccountManager;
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
import base.BaseActivity;
import com.bratevan.diary.activity.account.password.reset.PasswordReset;
import com.bratevan.diary.activity.account.sign_in.AccountBannedError;
import com.bratevan.diary.utils.Logger;
import com.bratevan.diary.utils.NetworkUtils;
import com.bratevan.diary.views.TouchableEditText;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSignIn extends BaseActivity {

    /**
     * Set by the first single tap or by any double tap on the email field, and never cleared in
     * this class, so later single taps stop calling pickAccount.
     */
    private boolean gestureHandled;
    private TouchableEditText emailField;
    private EditText passwordField;
    private View progressView;
    private ScrollView formView;


    /**
     * Passes when the password has at least one character; on failure it warns, marks the field
     * and focuses it. The old error is cleared first so a corrected field loses its mark.
     */
    private boolean validatePassword() {

        passwordField.setError(null);

        if (passwordField.length() < 1) {
            showWarning(R.string.mandatory);
            passwordField.setError(getString(R.string.mandatory));
            passwordField.requestFocus();
            return false;
        }

        return true;
    }


    /**
     * Exactly one of the progress view and the form is visible; login turns progress on and
     * handleResponse turns it off after a reply whenever the activity still exists.
     */
    private void showProgress(final boolean show) {
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            formView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
        }
    }


    private void attemptSignIn() {
        // Typing "debug" in any case turns on debug mode in prefs; validateEmail then rejects it
        // because it is not an address, so no login follows.
        if (emailField.getText().toString().equalsIgnoreCase("debug")) {
            prefs.enableDebug();
            Logger.log("Debug enabled");
            showMessageText("Debug enabled");
        }

        if (validateInputs()) {
            login();
        }
    }


    private boolean validateInputs() {
        // The email is checked first, and the short-circuit && skips the password check while the
        // email fails, so only one field is warned about and focused at a time.
        return validateEmail() && validatePassword();
    }

    /**
     * Returns true only for a non-empty value that matches the platform email pattern. For a
     * malformed address the cursor also moves to the end of the text, and both failure paths focus
     * the field.
     */
    private boolean validateEmail() {
        emailField.setError(null);

        if (emailField.length() < 1) {
            showWarning(R.string.mandatory);
            emailField.setError(getString(R.string.mandatory));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
            showWarning(R.string.invalid_email);
            emailField.setError(getString(R.string.invalid_email));
            emailField.setSelection(emailField.getText().length());
        } else {
            return true;
        }

        emailField.requestFocus();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("requestCode: " + requestCode + ", resultCode:" + resultCode);

        // Request 59 brings back an AccountManager pick; the account name goes into the email
        // field only if isValidEmail accepts it, otherwise the field is marked invalid.
        if (requestCode == 59) {

            // if picked accounts
            if (resultCode == RESULT_OK) {
                Logger.log(data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
                Logger.log(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                final String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                if (isValidEmail(email)) {
                    emailField.setText(email);
                    logEvent("email_picked");
                } else {
                    emailField.setError(getString(R.string.invalid_email));
                    showWarning(R.string.invalid_email);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger.log("pick account cancelled");
            }

            // Whatever the pick result, focus moves to the dummy view, leaving both fields
            // unfocused.
            findViewById(R.id.dummy).requestFocus();

        } else if (requestCode == 12) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 8 && resultCode == RESULT_OK) {
                setResult(RESULT_OK);
        }
    }

    private final View.OnClickListener onSignInClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptSignIn();
        }
    };

    private final TextView.OnEditorActionListener onEmailDone = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // On the keyboard's Next action, focus moves to the password only if the email is
            // valid. The event is consumed in every case, so the IME's default handling never
            // runs.
            if (id == EditorInfo.IME_ACTION_NEXT) {
                if (validateEmail()) {
                    passwordField.requestFocus();
                }
                return true;
            }
            return true;
        }
    };

    private final TextView.OnEditorActionListener onPasswordDone = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // On Done, the password and then the email are checked before login starts. Returning
            // false after login lets the IME run its default Done handling; a failed check or any
            // other action is consumed.
            if (id == EditorInfo.IME_ACTION_DONE) {
                if (validatePassword() && validateEmail()) {
                    login();
                    return false;
                }
            }

            return true;
        }
    };


    /**
     * Hides the keyboard and stops with an offline error when no network is available; otherwise
     * it shows progress and starts LoginTask with the current text of both fields.
     */
    private void login() {
        Logger.log("login()");
        hideKeyboard(passwordField);


        if (!NetworkUtils.isNetworkAvailable(this)) {
            showOfflineError(true);
            return;
        }

        showProgress(true);

        LoginTask loginTask = new LoginTask(this, emailField.getText().toString(), passwordField.getText().toString());
        loginTask.execute();
    }


    /**
     * Runs the login request in doInBackground and handles the reply in onPostExecute. The
     * activity is held weakly, so a task that outlives it neither keeps it in memory nor acts on
     * it.
     */
    private static class LoginTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<AccountSignIn> activityRef;
        private final String email;
        private final String password;

        LoginTask(AccountSignIn context, String email, String password) {
            activityRef = new WeakReference<>(context);
            this.email = email;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The pause comes before the activity is read, so the null check reflects the
            // activity's state after the wait.
            NetworkUtils.sleep(1000);
            AccountSignIn act = activityRef.get();

            if (act == null){
                return null;
            }

            try {
                // The form holds the app version, the email, the default locale's language and
                // country, and the password.
                HashMap<String, String> loginData = new HashMap<>();
                loginData.put("version", "" + NetworkUtils.getAppVersion(act));
                loginData.put("email", email);
                loginData.put("lang", Locale.getDefault().getLanguage());
                loginData.put("country", Locale.getDefault().getCountry());

                // Only the password is URL-encoded here. Every Java runtime supports UTF-8, but
                // encode declares the checked exception, and it maps to the "encoding_error"
                // reply.
                loginData.put("password", URLEncoder.encode(password, "UTF-8"));
                return act.postRequest("account/login", loginData);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                return "encoding_error";
            }
        }

        @Override
        protected void onPostExecute(String res) {
            handleResponse(res);
        }

        /**
         * Replies are matched in this order: null, then fixed error codes compared
         * case-insensitively as whole strings, then any text containing "maintenance", and only
         * then a JSON parse. For example, a reply of "LOGIN_BANNED" opens the banned screen with
         * request code 5.
         */
        protected void handleResponse(String res) {
            // the response may carry the session token, so only its size is logged
            Logger.log("Response : " + (res == null ? null : res.length() + " chars"));
            final AccountSignIn act = activityRef.get();

            if (act == null) {
                Logger.log("act is null");
            } else if (res == null) {
                act.showServerError(true);
            } else if ("encoding_error".equalsIgnoreCase(res)) {
                act.showEncodingError(true);
            } else if ("no_account_error".equalsIgnoreCase(res)) {
                // The email travels as an extra so that the error screen can show it as its
                // subtitle.
                act.startActivityForResult(new Intent(act, AccountNotExistError.class).putExtra("email", email), 6);
            } else if ("contact_unknown_error".equalsIgnoreCase(res)) {
                act.showContactUnknownError(true, email);
            } else if ("invalid_login_error".equalsIgnoreCase(res)) {
                act.startForResult(AccountSignInInvalid.class, 13);
            } else if ("login_banned".equalsIgnoreCase(res)) {
                Intent intent = new Intent(act, AccountBannedError.class);
                intent.putExtra("email", email);
                act.startActivityForResult(intent, 5);
            } else if (res.contains("maintenance")) {
                act.showMaintenanceError(true);
            } else {
                try {
                    JSONObject obj = new JSONObject(res);
                    // getString throws JSONException when the "token" key is absent, which leads
                    // to the invalid response error below.
                    String token = obj.getString("token");

                    if (token == null || token.length() == 0) {
                        act.showError(true, "token_length_error");
                    } else {
                        // Token and email are written and saved before the success screen starts;
                        // when that screen returns with request 12, onActivityResult finishes this
                        // screen.
                        act.prefs.setToken(token);
                        act.prefs.setAccountEmail(email);
                        act.prefs.save();

                        act.analytics.logEvent("login", new Bundle());

                        act.startForResult(AccountSignInDone.class, 12);
                    }

                } catch (JSONException ex) {
                    Logger.log("Login failed, invalid json : " + ex.getMessage());
                    act.showInvalidResponseError();
                }
            }

            // Runs after every branch except a gone activity, so the form comes back after errors
            // and after a result screen is started.
            if (act != null) {
                act.showProgress(false);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_signin);
        setToolbarTitle(R.string.account);

        // UI
        emailField = (TouchableEditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.change_password);
        formView = (ScrollView) findViewById(R.id.form);
        progressView = findViewById(R.id.progress);

        final Button loginButton = (Button) findViewById(R.id.login);

        applyFont(emailField);
        applyFont(passwordField);


        // A double tap, or the first single tap, calls pickAccount. After the flag is set, only
        // double taps call it again.
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                gestureHandled = true;
                pickAccount();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                if (!gestureHandled) {
                    gestureHandled = true;
                    pickAccount();
                }

                return super.onSingleTapUp(e);
            }
        });

        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch is reported as a click and then passed to the gesture detector, whose
                // return value decides whether the touch is consumed.
                emailField.performClick();
                return gd.onTouchEvent(motionEvent);
            }
        });


        emailField.setOnEditorActionListener(onEmailDone);
        passwordField.setOnEditorActionListener(onPasswordDone);
        loginButton.setOnClickListener(onSignInClick);

        // apply hint email

        if (savedInstanceState == null) {
            // Filled only on a fresh start, so a restored instance keeps the text the field
            // already held; the signed-in account email takes priority over the last used one.
            if (prefs.hasAccountEmail()) {
                emailField.setText(prefs.getEmail());
            } else {
                if (prefs.hasLastEmail()) {
                    emailField.setText(prefs.getLastEmail());
                }
            }
        }

        // Focus is parked on the dummy view so that neither field starts focused.
        findViewById(R.id.dummy).requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sign_in, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_forgot_password:
                Intent intent = new Intent(this, PasswordReset.class);
                // The current email text is handed to the reset screen; its reply returns to
                // onActivityResult as request 8.
                intent.putExtra("email", emailField.getText().toString());
                startActivityForResult(intent, 8);
                return true;

            case android.R.id.home:
                // The toolbar's home arrow acts the same as the Back button.
                super.onBackPressed();
                return true;

            case R.id.nav_help:
                openHelp(true, "Q07");
                return true;

            default:
                break;
        }

        // Items not matched above are also reported as handled, so they never reach the
        // superclass.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on every resume so that returning from another screen leaves no field focused.
        findViewById(R.id.dummy).requestFocus();
    }
}
