/*
 * Sign-up form that validates email, password, confirmation and two mandatory checkboxes locally,
 * then posts the new account in SignUpTask and routes the reply. Editor actions validate one field
 * and move focus onward. Submit runs validateForm, which stops at the first failure, then
 * attemptSignUp, which needs a connection, swaps the form for a progress view and starts the task.
 * The reply string selects an error display, the already-exists screen (request 2), or, for JSON
 * with a non-empty token, stores token and email and opens the done screen (request 17). The
 * return from request 17 finishes this form with RESULT_OK.
 */
package com.bratevan.diary.activity.account.signup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.TermsActivity;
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

public class AccountSignUp extends BaseActivity {

    private View formView;
    private View progressView;
    private CheckBox tosCheckBox;
    private CheckBox ageCheckBox;
    private TouchableEditText emailField;
    private EditText passwordField;
    private EditText confirmField;
    /**
     * Set by the first single tap or any double tap on the email field and never cleared here.
     * Single taps therefore call pickAccount once per activity instance, while a double tap calls
     * it every time.
     */
    private boolean tapped;

    /**
     * Clears the previous error first, then fails with a toast and a checkbox error when the terms
     * box is unchecked.
     */
    private boolean validateTerms() {
        tosCheckBox.setError(null);
        boolean cancel = true;
        if (!tosCheckBox.isChecked()) {
            showToast(R.string.terms_of_service_must_be_excepted);
            tosCheckBox.setError(getString(R.string.mandatory));
        } else {
            cancel = false;
        }
        return !cancel;
    }

    private void onTosLabelClick(final View view) {
        tosCheckBox.toggle();
    }

    private void onAgeLabelClick(final View view) {
        ageCheckBox.toggle();
    }

    private void onReadTosClick(final View view) {

        if (AppUtils.isOnline(getApplicationContext())) {
            startForResult(TermsActivity.class, 80);
        } else {
            showOfflineError(true);
        }
    }

    /**
     * Returns true for every action, so the keyboard action is always consumed. On NEXT, focus
     * moves to the password only when the email passes validation.
     */
    private boolean onEmailEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {

        boolean handled = true;
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (validateEmail()) {
                passwordField.requestFocus();
            }
        }
        return handled;
    }

    /**
     * Every touch goes to the gesture detector, which drives the picker taps. Its return value
     * becomes the listener's, so events it does not consume still reach the EditText's own
     * handling.
     */
    private boolean onEmailTouch(final GestureDetector gestureDetector, final View v, final MotionEvent event) {

        emailField.performClick();
        return gestureDetector.onTouchEvent(event);
    }

    private boolean onPasswordEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
        boolean handled = true;
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (validatePassword()) {
                confirmField.requestFocus();
            }
        }
        return handled;
    }

    /**
     * On DONE with a matching confirmation, it hides the keyboard and returns false, leaving the
     * action to default handling. Any other case, including a mismatch, returns true and consumes
     * it.
     */
    private boolean onConfirmEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (validatePasswordConfirm()) {
                hideKeyboard(confirmField);
                return false;
            }
        }
        return true;
    }

    private void onSubmitClick(final View view) {
        if (validateForm()) {
            attemptSignUp();
        }
    }

    /**
     * Used for the server's invalid_email_error reply. A null text leaves the cursor at 0;
     * otherwise it goes to the end of the text.
     */
    private void showInvalidEmail() {
        emailField.setError(getString(R.string.invalid_email));
        int length = 0;
        if (emailField.getText() != null) {
            length = emailField.getText().length();
        }
        emailField.setSelection(length);
        emailField.requestFocus();
    }

    /**
     * Server-side counterparts of the local length and strength checks, shown when the reply code
     * says too short or too weak.
     */
    private void showPasswordTooShort() {
        passwordField.setError(getString(R.string.too_short));
        passwordField.setSelection(passwordField.getText().length());
        passwordField.requestFocus();
    }

    private void showPasswordTooWeak() {
        passwordField.setError(getString(R.string.too_weak));
        passwordField.setSelection(passwordField.getText().length());
        passwordField.requestFocus();
    }

    /**
     * Shows the progress UI and hides the sign-up form, or the reverse.
     */
    private void showProgress(final boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Email and password are read on the main thread before the task starts, and the email falls
     * back to an empty string when the text is null. Offline, nothing is sent and the form stays
     * visible.
     */
    private void attemptSignUp() {
        if (AppUtils.isOnline(this)) {
            showProgress(true);

            hideKeyboard(passwordField);
            String email = "";
            if (emailField.getText() != null) {
                email = emailField.getText().toString();
            }
            SignUpTask task = new SignUpTask(this, email, passwordField.getText().toString());
            task.execute();
        } else {
            showOfflineError(true);
        }
    }

    /**
     * Follows the same pattern as validateTerms: it clears the error, then fails with a toast when
     * the age box is unchecked.
     */
    private boolean validateAge() {
        boolean cancel = false;
        ageCheckBox.setError(null);
        if (!ageCheckBox.isChecked()) {
            cancel = true;
            showToast(R.string.you_must_be_16);
            ageCheckBox.setError(getString(R.string.required));
        }
        return !cancel;
    }

    /**
     * Empty text gives the mandatory error. Any other text failing isValidEmail gives
     * invalid_email with the cursor at the end. In either case focus returns to the field.
     */
    private boolean validateEmail() {
        boolean cancel = false;
        emailField.setError(null);

        String emailStr = "";
        if (emailField.getText() != null) {
            emailStr = emailField.getText().toString();
        }

        if (emailField.length() < 1) {
            cancel = true;
            showToast(R.string.mandatory);
            emailField.setError(getString(R.string.mandatory));
        } else if (!isValidEmail(emailStr)) {
            cancel = true;
            showToast(R.string.invalid_email);
            emailField.setError(getString(R.string.invalid_email));
            emailField.setSelection(emailStr.length());
        }

        if (cancel) {
            emailField.requestFocus();
        }
        return !cancel;
    }

    // Stops at the first invalid field.
    private boolean validateForm() {
        // For example, with a valid email and a 4-character password, validatePassword fails on
        // too_short. The confirmation, age and terms checks then never run, so only one toast
        // appears.
        boolean ok = validateEmail();
        ok = ok && validatePassword();
        ok = ok && validatePasswordConfirm();
        ok = ok && validateAge();
        ok = ok && validateTerms();
        return ok;
    }

    /**
     * Checks run in order: empty, fewer than 6 characters, then isWeakPassword, and the first hit
     * sets the message. A 5-character password stops at too_short and never reaches the weakness
     * check.
     */
    private boolean validatePassword() {
        boolean error = false;
        passwordField.setError(null);
        int message_id = 0;
        if (passwordField.length() < 1) {
            error = true;
            message_id = R.string.mandatory;
        } else if (passwordField.length() < 6) {
            error = true;
            message_id = R.string.too_short;
        } else if (isWeakPassword(passwordField.getText().toString())) {
            error = true;
            message_id = R.string.too_weak;
        }

        if (error) {
            showToast(message_id);
            passwordField.setError(getString(message_id));
            passwordField.requestFocus();
        }
        return !error;
    }

    private boolean validatePasswordConfirm() {
        boolean error = false;
        int message_id = 0;

        // The confirmation is checked only for emptiness and equality; length and strength are
        // left to validatePassword.
        if (confirmField.length() < 1) {
            error = true;
            message_id = R.string.mandatory;
        } else {
            // Compared as typed: attemptSignUp sends the password text as it is.
            String confirmText = confirmField.getText().toString();
            String passwordText = passwordField.getText().toString();
            if (!confirmText.equals(passwordText)) {
                error = true;
                message_id = R.string.does_not_match;
            }
        }

        if (error) {
            showToast(message_id);
            confirmField.setError(getString(message_id));
            confirmField.requestFocus();
        }
        return !error;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        AppLog.debug("requestCode: " + requestCode + ", resultCode:" + resultCode);
        // Request 59 carries the picked account name in the authAccount extra. Only a name passing
        // isValidEmail replaces the field text; otherwise the field shows an invalid_email error.
        if (requestCode == 59) {
            if (resultCode == RESULT_OK) {
                AppLog.debug(data.getStringExtra("accountType"));
                AppLog.debug(data.getStringExtra("authAccount"));
                String email = data.getStringExtra("authAccount");
                if (isValidEmail(email)) {
                    emailField.setText(email);
                    logEvent("email_picked");
                } else {
                    emailField.setError(getString(R.string.invalid_email));
                    showToast(R.string.invalid_email);
                }
            } else if (resultCode == RESULT_CANCELED) {
                AppLog.debug("pick account cancelled");
            }
            // Focus moves to the dummy view after any picker result, so the email field does not
            // keep focus.
            findViewById(R.id.dummy).requestFocus();

        } else if (requestCode == 17) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_signup);

        setToolbarTitle(R.string.sign_up);

        formView = findViewById(R.id.form);

        emailField = (TouchableEditText) findViewById(R.id.email);

        passwordField = (EditText) findViewById(R.id.change_password);
        confirmField = (EditText) findViewById(R.id.password2);

        tosCheckBox = (CheckBox) findViewById(R.id.chk_tos);
        ageCheckBox = (CheckBox) findViewById(R.id.chk_age16);

        TextView tosLabel = (TextView) findViewById(R.id.chk_tos_label);
        TextView ageLabel = (TextView) findViewById(R.id.age16_label);
        TextView readTos = (TextView) findViewById(R.id.read_tos);
        Button actionButton = (Button) findViewById(R.id.action);

        progressView = findViewById(R.id.progress);

        emailField.setTextColor(getResources().getColor(android.R.color.black));


        applyFont(emailField);
        applyFont(passwordField);
        applyFont(confirmField);

        applyFont(tosCheckBox);
        applyFont(tosLabel);
        applyFont(ageLabel);

        tosLabel.setOnClickListener(view -> onTosLabelClick(view));
        ageLabel.setOnClickListener(view -> onAgeLabelClick(view));
        readTos.setOnClickListener(view -> onReadTosClick(view));
        emailField.setOnEditorActionListener((textView, i, keyEvent) -> onEmailEditorAction(textView, i, keyEvent));
        // The first tap on the email field opens the account picker.
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                tapped = true;
                pickAccount();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!tapped) {
                    tapped = true;
                    pickAccount();
                }
                return super.onSingleTapUp(e);
            }

        });

        emailField.setOnTouchListener((view, event) -> onEmailTouch(gestureDetector, view, event));
        passwordField.setOnEditorActionListener((textView, i, keyEvent) -> onPasswordEditorAction(textView, i, keyEvent));
        confirmField.setOnEditorActionListener((textView, i, keyEvent) -> onConfirmEditorAction(textView, i, keyEvent));
        actionButton.setOnClickListener(view -> onSubmitClick(view));

        // Prefills only on a fresh start, so a recreated activity does not overwrite its restored
        // text. The account email takes precedence over the last-used email.
        if (savedInstanceState == null) {
            if (prefs.hasAccountEmail()) {
                emailField.setText(prefs.getEmail());
            } else if (prefs.hasLastEmail()) {
                emailField.setText(prefs.getLastEmail());
            }
        }

        // Focus is parked on the dummy view so the email field starts unfocused.
        emailField.clearFocus();

        findViewById(R.id.dummy).requestFocus();
    }

    /**
     * Returns true for every item; only home navigates back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }

    /**
     * Carries the email and password captured on the main thread plus a weak reference to the
     * activity. It posts on a background thread and interprets the reply on the main thread.
     */
    private static class SignUpTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<AccountSignUp> activityRef;
        private final String email;
        private final String password;

        SignUpTask(final AccountSignUp act,
                final String inEmail,
                final String inPassword) {
            activityRef = new WeakReference<>(act);
            email = inEmail;
            password = inPassword;
        }

        @Override
        protected String doInBackground(Void... params) {
            // act is read after the one-second pause, so a screen closed meanwhile sends nothing.
            AppUtils.sleep(1000);
            AccountSignUp act = activityRef.get();

            if (act == null) {
                return null;
            }

            try {
                // Only the password is URL-encoded, with UTF-8, and that encode call is what the
                // UnsupportedEncodingException catch covers. Numeric settings become strings by
                // concatenation with an empty string.
                HashMap<String, String> args = new HashMap<>();
                args.put("version", AppUtils.getVersionCode(act) + "");
                args.put("email", email);
                args.put("password", URLEncoder.encode(password, "UTF-8"));
                args.put("country", Locale.getDefault().getCountry());
                args.put("language", Locale.getDefault().getLanguage());
                args.put("install_id", AppUtils.getInstallId());
                args.put("theme", act.prefs.getThemeName());
                args.put("textsize", act.prefs.getTextSize() + "");
                args.put("textcolor", act.prefs.getTextColor() + "");
                args.put("notification", act.prefs.getNotificationSetting() + "");

                // A null return is reported as a server error in onPostExecute.
                return act.postToApi("api52/account/create", args);

            } catch (UnsupportedEncodingException e) {
                return "encoding_error";
            }
        }

        @Override
        protected void onPostExecute(final String result) {

            AccountSignUp act = activityRef.get();
            if (act == null) {
                AppLog.debug("act is null");
                return;
            }

            // Named error codes are compared case-insensitively. Any other reply containing
            // maintenance shows the maintenance error, and everything else is parsed as JSON
            // expecting a token field.
            if (result == null) {
                act.showServerError(true);
            } else if ("encoding_error".equalsIgnoreCase(result)) {
                act.showEncodingError(true);
            } else if ("contact_unknown_error".equalsIgnoreCase(result)) {
                act.showContactUnknownError(true, email);
            } else if ("invalid_email_error".equalsIgnoreCase(result)) {
                act.showInvalidEmail();
            } else if ("password_too_short_error".equalsIgnoreCase(result)) {
                act.showPasswordTooShort();
            } else if ("password_too_weak_error".equalsIgnoreCase(result)) {
                act.showPasswordTooWeak();
            } else if ("account_already_exist_error".equalsIgnoreCase(result)) {
                act.emailField.setError(act.getString(R.string.account_already_exists));
                act.emailField.requestFocus();
                Intent intent = new Intent(act, AccountAlreadyExists.class);
                intent.putExtra("email", email);
                // Request 2 has no branch in onActivityResult, so returning from that screen
                // leaves this form open with the email error still set.
                act.startActivityForResult(intent, 2);

            } else if ("database_error".equalsIgnoreCase(result)) {
                act.showDatabaseError();
            } else if (result.contains("maintenance")) {
                act.showMaintenanceError(true);
            } else {
                try {
                    JSONObject obj = new JSONObject(result);
                    final String token = obj.getString("token");

                    // An empty token is treated as a failure. A missing token key throws
                    // JSONException and is reported as an invalid response.
                    if (token.length() == 0) {
                        act.showError(true, "token_length_error");
                    } else {
                        act.analytics.logEvent("sign_up", new Bundle());
                        act.prefs.setToken(token);
                        act.prefs.setAccountEmail(email);
                        act.startForResult(AccountSignUpDone.class, 17);
                    }
                } catch (JSONException e) {
                    AppLog.debug("Signup failed, invalid json: " + e.getMessage());
                    act.showInvalidResponseError();
                }
            }
            // Runs after every branch that has an activity, including success. The form is
            // therefore visible again behind the done screen or beside the error.
            act.showProgress(false);
        }
    }
}
