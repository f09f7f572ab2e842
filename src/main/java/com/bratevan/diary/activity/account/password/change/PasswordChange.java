/*
 * Lets the user set a new account password. Two fields are checked locally: non-empty, at least
 * six characters, not weak, and the confirmation equal to the password. When online,
 * PasswordUpdateTask then sends the password to the server. The reply becomes a field error or a
 * dialog, or, when it is JSON with a non-empty token, the token is stored and a success screen
 * opens. setLoading swaps the form and the spinner around the request, and the success screen's
 * result (code 7) closes this screen with RESULT_OK.
 */
package com.bratevan.diary.activity.account.password.change;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.error.TokenRenewError;

import base.BaseActivity;

import util.AppLog;
import util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChange extends BaseActivity {

    private EditText passwordField;
    private EditText confirmField;
    private View progressView;
    private View formView;

    /**
     * Keeps the password captured at submit time and reaches the activity only through a weak
     * reference, so later edits to the field do not change what is sent.
     */
    private static class PasswordUpdateTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<PasswordChange> activityRef;
        private final String password;

        PasswordUpdateTask(PasswordChange activity, String password) {
            activityRef = new WeakReference<>(activity);
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // After the pause, a closed activity means null is returned and no request is sent.
            AppUtils.sleep(1001);
            PasswordChange act = activityRef.get();
            if (act == null) {
                return null;
            }
            String result;
            HashMap<String, String> data = new HashMap<>();
            try {
                // The password is URL-encoded as UTF-8 before it goes into the map; a failure
                // becomes the "encoding_exception" marker that onPostExecute checks.
                data.put("np", URLEncoder.encode(password, "UTF-8"));
                String url = "api52/account/update_password";
                result = act.apiRequest(url, data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = "encoding_exception";
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String s) {
            // The response may carry the new token, so its content is not logged
            AppLog.debug( "Response received");
            PasswordChange act = activityRef.get();
            if (act == null) {
                AppLog.debug( "act is null, response arrived too late");
            } else {
                // Order matters: null, the encoding marker, any reply containing "maintenance",
                // then the exact error codes are matched before the reply is parsed as JSON.
                if (s == null) {
                    act.showServerError(true);
                } else if ("encoding_exception".equals(s)){
                    act.showEncodingError(true);
                } else if (s.contains("maintenance")) {
                    act.showMaintenanceError(true);
                } else if ("token_invalid_error".equalsIgnoreCase(s)) {
                    act.showTokenInvalidError();
                } else if ("password_too_short_error".equalsIgnoreCase(s)) {
                    act.showWarning(R.string.password_is_too_weak);
                    // The old error is cleared before the new text is set, and focus moves to the
                    // field so the message sits where the user types.
                    act.passwordField.setError(null);
                    act.passwordField.setError(act.getString(R.string.too_short));
                    act.passwordField.requestFocus();
                } else if ("password_too_weak_error".equalsIgnoreCase(s)) {
                    act.showWarning(R.string.password_is_too_weak);
                    act.passwordField.setError(null);
                    act.passwordField.setError(act.getString(R.string.too_weak));
                    act.passwordField.requestFocus();
                } else {
                    // A reply without a "token" key, or one that is not JSON, throws and shows the
                    // invalid-response error. {"token":""} opens TokenRenewError with code 83.
                    // {"token":"abc"} stores the token only when a cloud account exists, then
                    // opens the success screen with code 7.
                    String token = "";
                    try {
                        JSONObject respObject = new JSONObject(s);
                        token = respObject.getString("token");
                        if (token.length() == 0) {
                            Intent intent = new Intent(act, TokenRenewError.class);
                            intent.putExtra("lockable", true);
                            act.startActivityForResult(intent, 83);
                        } else {
                            if (act.prefs.hasCloudAccount()) {
                                act.prefs.setToken(token);
                            }
                            Intent intent = new Intent(act, PasswordChangeSuccess.class);
                            intent.putExtra("lockable", true);
                            act.startActivityForResult(intent, 7);
                        }
                    } catch (JSONException e) {
                        AppLog.debug("Change password, invalid json : " + e.getMessage());
                        act.showInvalidResponseError();
                    }
                }
            }

            // The form comes back for every reply while the activity exists, even after another
            // screen has been started.
            if (act != null) {
                act.setLoading(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_password_change);
        setToolbarTitle(R.string.account);
        formView = findViewById(R.id.form);
        passwordField = findViewById(R.id.password1);
        confirmField = findViewById(R.id.password2);
        progressView = findViewById(R.id.progress);
        Button button = findViewById(R.id.button);
        applyFont(passwordField);
        applyFont(confirmField);
        // Next on the first field checks the password and moves to the confirmation. Done on the
        // confirmation checks both fields and submits.
        passwordField.setOnEditorActionListener((textView, actionId, keyEvent) -> onPasswordEditorAction(textView, actionId, keyEvent));
        confirmField.setOnEditorActionListener((textView, actionId, keyEvent) -> onConfirmEditorAction(textView, actionId, keyEvent));
        button.setOnClickListener(this::onSubmitClicked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 7 finishes with OK whatever the success screen returned. Code 82 only passes OK up
        // and keeps this screen open. Other codes, 83 included, do nothing here.
        if (requestCode == 7) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 82){
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            }
            AppLog.debug("back from error message");
        }
    }

    private boolean onPasswordEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_NEXT) {
            if (validateNewPassword()) {
                confirmField.requestFocus();
            }
        }
        return true;
    }

    private boolean onConfirmEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE) {
            // The confirmation is checked first here, while validateForm checks the password
            // first; && stops at the first failure, so only that field gets the error and focus.
            if (validateConfirmation() && validateNewPassword()) {
                submitPasswordChange();
                // Returning false leaves the Done action to the field's default handling once the
                // change is submitted; every other case is consumed by returning true.
                return false;
            }
        }
        return true;
    }

    private void onSubmitClicked(View v) {
        validateAndSubmit();
    }

    private void validateAndSubmit() {
        if (validateForm()) {
            submitPasswordChange();
        }
    }

    private void setLoading(boolean value) {
        if (value) {
            progressView.setVisibility(View.VISIBLE);
            formView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
        }
        // Rebuilds the options menu so it follows the loading state.
        invalidateOptionsMenu();
    }

    private boolean validateForm() {
        return validateNewPassword() && validateConfirmation();
    }

    private void submitPasswordChange() {
        // The network check comes before setLoading, so being offline leaves the form visible and
        // the fields untouched.
        if (!AppUtils.isOnline(this)) {
            showOfflineError(true);
        } else {
            setLoading(true);
            hideKeyboard(confirmField);
            new PasswordUpdateTask(this, passwordField.getText().toString()).execute();
        }
    }

    private boolean validateNewPassword() {
        // The warning comes from the first failing check. An empty field gives mandatory, "abc"
        // gives too_short (under six characters), and six or more characters rejected by
        // isWeakPassword give too_weak.
        passwordField.setError(null);
        int msg = R.string.mandatory;
        boolean passwordFieldOk = passwordField.length() >= 1;
        if (passwordFieldOk) {
            msg = R.string.too_short;
            passwordFieldOk = passwordField.length() >= 6;
            if (passwordFieldOk) {
                msg = R.string.too_weak;
                passwordFieldOk = !isWeakPassword(passwordField.getText().toString());
            }
        }
        if (!passwordFieldOk) {
            showWarning(msg);
            passwordField.setError(getString(msg));
            passwordField.requestFocus();
        }
        return passwordFieldOk;
    }

    private boolean validateConfirmation() {
        // A non-empty confirmation must match the password exactly, case included; on a mismatch
        // the cursor is placed at the end of the text so the user can correct it.
        confirmField.setError(null);
        int msg = R.string.mandatory;
        boolean confirmFieldOk = confirmField.length() >= 1;
        if (confirmFieldOk) {
            msg = R.string.does_not_match;
            confirmFieldOk = confirmField.getText().toString().equals(passwordField.getText().toString());
        }
        if (!confirmFieldOk) {
            showWarning(msg);
            confirmField.setError(getString(msg));
            if (msg == R.string.does_not_match) {
                confirmField.setSelection(confirmField.getText().length());
            }
            confirmField.requestFocus();
        }

        return confirmFieldOk;
    }
}
