/*
 * Collects an email address and asks the server to send a password reset for it. Taps on the email
 * field go through a GestureDetector that opens the account picker, and a picked account fills the
 * field. The button and the keyboard send action both run validateEmail before requestReset, which
 * swaps the form for a progress view and starts PasswordResetTask. The task's onPostExecute maps
 * the server reply to an error screen or, on success, opens PasswordResetSuccess with request 9,
 * whose return finishes this activity with RESULT_OK.
 */
package com.bratevan.diary.activity.account.password.reset;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.views.TouchableEditText;

import base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import util.AppLog;
import util.AppUtils;

public class PasswordReset extends BaseActivity {

    private TouchableEditText emailField;
    private View formView;
    private View progressView;
    /**
     * Set by the first single tap or by any double tap and never cleared, so a single tap opens
     * the account picker only once per activity instance, while a double tap opens it every time.
     */
    private boolean tapHandled;

    private void submitIfValid() {
        if (validateEmail()) {
            requestReset();
        }
    }

    /**
     * Calls performClick on each touch event; a false result from the detector lets the EditText
     * handle the event itself, for example to place the cursor.
     */
    private boolean onEmailTouch(final GestureDetector gestureDetector, View v, MotionEvent event) {
        emailField.performClick();
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * After a valid send it returns false, so the default editor handling still runs; true
     * consumes every other action, including a send with an invalid address.
     */
    private boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_SEND && validateEmail()) {
            requestReset();
            return false;
        }
        return true;
    }

    private void onButtonClick(View v) {
        submitIfValid();
    }

    /**
     * The online check comes first, so offline users get showOfflineError and the form stays
     * visible. The address is trimmed before it is sent, although validateEmail checks the
     * untrimmed text.
     */
    private void requestReset() {
        if (AppUtils.isOnline(this)) {
            showProgress(true);
            hideKeyboard(emailField);
            final String email = emailField.getText() != null ? emailField.getText().toString().trim() : "";
            new PasswordResetTask(this, email).execute();
        } else {
            showOfflineError(true);
        }
    }

    /**
     * Exactly one of the two views is visible at a time.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            formView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
        }
    }

    private boolean validateEmail() {
        emailField.setError(null);
        final String email = emailField.getText() != null ? emailField.getText().toString() : "";
        int messageId;
        if (email.length() < 1) {
            messageId = R.string.mandatory;
            emailField.setError(getString(R.string.mandatory));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.length() < 6) {
            messageId = R.string.invalid_email;
            emailField.setError(getString(R.string.invalid_email));
            emailField.setSelection(emailField.getText().length());
        } else {
            return true;
        }
        emailField.requestFocus();
        showWarning(messageId);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug("requestCode: " + requestCode + ", resultCode:" + resultCode);

        // Results for request 59 carry the chosen account name in the authAccount extra, and it is
        // written into the field only if isValidEmail accepts it.
        if (requestCode == 59) {
            if (resultCode == RESULT_OK) {
                AppLog.debug(data.getStringExtra("accountType"));
                AppLog.debug(data.getStringExtra("authAccount"));
                final String selectedAccount = data.getStringExtra("authAccount");
                if (isValidEmail(selectedAccount)) {
                    emailField.setText(selectedAccount);
                    logEvent("email_picked");
                } else {
                    showInvalidEmailError();
                }
            } else if (resultCode == RESULT_CANCELED) {
                AppLog.debug("pick account cancelled");
            }
            findViewById(R.id.dummy).requestFocus();
        } else if (requestCode == 9) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_password_reset);
        setToolbarTitle(R.string.account);

        formView = findViewById(R.id.form);
        progressView = findViewById(R.id.progress);
        emailField = (TouchableEditText) findViewById(R.id.email);
        Button resetButton = (Button) findViewById(R.id.button);

        applyFont(emailField);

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

        // Together with the dummy focus request at the end of onCreate, this leaves the email
        // field without focus when the screen opens.
        emailField.clearFocus();
        emailField.setTextColor(getResources().getColor(android.R.color.black));

        emailField.setOnEditorActionListener(this::onEditorAction);
        resetButton.setOnClickListener(this::onButtonClick);

        // The prefilled "email" extra is applied only on first creation, so text restored after
        // recreation is not overwritten.
        if (savedInstanceState == null) {
            final String email = getIntent().getStringExtra("email");
            if (email != null)
                emailField.setText(email);
        }
        findViewById(R.id.dummy).requestFocus();
    }

    /**
     * Holds the activity through a WeakReference so that a finished activity can be collected
     * while the request runs; both callbacks stop early when it is gone.
     */
    private static class PasswordResetTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<PasswordReset> activityRef;
        private final String email;

        PasswordResetTask(PasswordReset act, String email) {
            this.activityRef = new WeakReference<>(act);
            this.email = email;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The one-second wait runs after the progress view is shown, so the progress view
            // stays up for at least that long.
            AppUtils.sleep(1000);
            final PasswordReset act = activityRef.get();
            if (act == null)
                return null;
            final HashMap<String, String> args = new HashMap<>();
            args.put("email", email);
            // Sends the default locale's language code, for example "en" for an English locale.
            args.put("lang", Locale.getDefault().getLanguage());
            return act.apiRequest("api52/account/reset_password", args);
        }

        @Override
        protected void onPostExecute(String response) {
            AppLog.debug("Response : " + response);
            final PasswordReset act = activityRef.get();
            if (act == null) {
                AppLog.debug("act is null");
            } else if (response == null) {
                act.showServerError(true);
            } else if (response.contains("maintenance")) {
                act.showMaintenanceError(true);
            } else if ("email_invalid_error".equalsIgnoreCase(response)) {
                act.emailField.setError(null);
                act.emailField.setError(act.getString(R.string.invalid_email));
                // Puts the cursor at the end of the trimmed address that was sent.
                act.emailField.setSelection(email.length());
                act.emailField.requestFocus();
                act.showWarning(R.string.invalid_email);
            } else if ("contact_unknown_error".equalsIgnoreCase(response)) {
                act.showContactUnknownError(true, email);
            } else if ("contact_blocked_error".equalsIgnoreCase(response)) {
                act.showContactBlockedError(true, email);
            } else if ("account_not_found_error".equalsIgnoreCase(response)) {
                act.showAccountNotFoundError(email);
            } else if ("email_not_verified_error".equalsIgnoreCase(response)) {
                act.showEmailNotVerifiedError(email, true);
            } else if ("email_speeding_error".equalsIgnoreCase(response)) {
                act.showEmailSpeedingError(true, email);
            } else if ("ip_speeding_error".equalsIgnoreCase(response)) {
                act.showIpSpeedingError(true);
            } else if ("email_sending_error".equalsIgnoreCase(response)) {
                act.showEmailSendingError(true, email);
            } else if ("success".equalsIgnoreCase(response)) {
                final Intent intent = new Intent(act, PasswordResetSuccess.class);
                intent.putExtra("email", email);
                act.startActivityForResult(intent, 9);
            } else {
                act.showError(true, "unknown_error");
            }
            // Runs after every branch that had a live activity, including success, so the form is
            // visible again when the user comes back.
            if (act != null) {
                act.showProgress(false);
            }
        }
    }
}
