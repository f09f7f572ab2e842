/*
 * Lock screen that compares the typed code with the one stored in preferences and, on a match,
 * finishes with RESULT_OK. Both the Unlock button and the keyboard's Done action run verifyCode. A
 * mismatch marks the field and turns the button red and disabled. A delayed task restores the
 * button three seconds later. The forgot link opens one of two recovery screens, chosen by whether
 * a recovery email is stored.
 */
package com.bratevan.diary.activity.codelock;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevan.diary.R;

import base.CoreActivity;

import util.AppLog;

public class Codelock extends CoreActivity {


    private EditText codeInput;
    private Button unlockButton;


    private void onUnlockClick(View view) {

        if (verifyCode()) {
            unlock();
        }
    }


    /**
     * Unlocks only on the Done action with a correct code, returning false then; any other action,
     * or a wrong code, returns true.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        if (actionId == EditorInfo.IME_ACTION_DONE && verifyCode()) {
            unlock();
            return false;
        }

        return true;
    }


    private void onForgotClick(View view) {

        AppLog.debug("forgot click");
        // With a stored recovery email the user goes to ForgotCode1, which asks the server to mail
        // the code; without one, to ForgotCode2. Both use request code 23.
        Class<?> cls = null != prefs.getRecoveryEmail() ? ForgotCode1.class : ForgotCode2.class;
        startForResult(cls, 23);
    }


    private void resetUnlockButton() {

        unlockButton.setTextColor(Color.WHITE);
        unlockButton.setEnabled(true);
        unlockButton.setText(R.string.unlock);
    }


    private void unlock() {

        AppLog.debug("Unlocking...");
        analytics.logEvent("codelock_unlock_success", new Bundle());
        setResult(RESULT_OK);
        finish();
    }


    private boolean verifyCode() {

        boolean error = false;
        codeInput.setError(null);

        String correctCode = prefs.getCode();
        String typedCode = codeInput.getText().toString().trim();

        int errorString = -1;

        // If no code is stored, or it is empty, any input passes. Example: stored "1234" and typed
        // " 1234 " passes after trimming; typed "" gives mandatory, and "12" gives incorrect_code.
        if (null != correctCode && !correctCode.equals("")) {
            if (!typedCode.equals(correctCode)) {
                error = true; // empty or does not equals
                errorString = 0 == typedCode.length() ? R.string.mandatory : R.string.incorrect_code;
            }
        }

        if (error) {

            showToast(errorString);
            codeInput.setError(getString(errorString));
            codeInput.requestFocus();
            unlockButton.setEnabled(false);
            unlockButton.setTextColor(Color.RED);
            unlockButton.setText(R.string.incorrect);
        }

        // The reset is posted on every call, including successful ones, and restores the button
        // text, colour and enabled state after 3000 ms.
        Handler handler = new Handler();
        handler.postDelayed(() -> resetUnlockButton(), 3000);

        return !error;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codelock);

        codeInput = (EditText) findViewById(R.id.code);
        unlockButton = (Button) findViewById(R.id.unlock);
        TextView forgotLink = (TextView) findViewById(R.id.forgot);

        prepareInput(codeInput);

        unlockButton.setOnClickListener(view -> onUnlockClick(view));
        codeInput.setOnEditorActionListener((view, i, keyEvent) -> onEditorAction(view, i, keyEvent));
        forgotLink.setOnClickListener(view -> onForgotClick(view));

        prepareInput(codeInput);
        findViewById(R.id.dummy).requestFocus();

        // Logs the view event only on a fresh start, not when the activity is recreated.
        if (null == savedInstanceState) {
            analytics.logEvent("codelock_view_form", new Bundle());
        }
    }
}
