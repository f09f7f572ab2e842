/*
 * Gates the app behind a typed lock code. The entry is checked against the code in the inherited
 * recovery data, which is refreshed at creation, and a match finishes this screen. A wrong or
 * empty entry shows an error and disables the unlock button for three seconds. The forgot link
 * opens the e-mail recovery screen when an e-mail is stored, and the question screen otherwise.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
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

import l1.UiHelper;

import util.AppUtils;
import p1.DebugLog;

public class LockActivity extends BaseActivity {

	private EditText codeField;
	private Button unlockButton;

	/**
	 * Stays true until a correct code is entered, so leaving by back finishes every activity of
	 * the task rather than just this one.
	 */
	private boolean exitOnBack = true;

	private void submit() {
		AppUtils.hideKeyboard(this, codeField);
		if (isCodeCorrect()) {
			unlock();
		} else {
			showWrongCode();
		}
	}

	private void onUnlockClick(View v) {
		submit();
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		DebugLog.log("click: " + actionId);
		if (actionId == EditorInfo.IME_ACTION_GO) {
			submit();
		}
		return true;
	}

	private void onForgotClick(View v) {
		DebugLog.log("forgot click");
		// Any non-null e-mail, even an empty one, selects the legacy e-mail path.
		boolean isLegacyEmail = recoveryInfo.getEmail() != null;
		startActivity(isLegacyEmail ?
			new Intent(this, LegacyLockRecoverActivity.class) :
			new Intent(this, ForgotCodeActivity.class));
	}

	private void resetUnlockButton() {
		unlockButton.setTextColor(Color.WHITE);
		unlockButton.setEnabled(true);
		unlockButton.setText(R.string.unlock);
	}

	private void showWrongCode() {
		codeField.setError(null);
		int error;
		String code = codeField.getText().toString().trim();
		if (code.length() == 0) {
			error = R.string.mandatory;
		} else {
			error = R.string.incorrect_code;
		}

		UiHelper.showToast(this, error);
		codeField.setError(UiHelper.getErrorText(this, error));
		codeField.requestFocus();

		unlockButton.setEnabled(false);
		unlockButton.setTextColor(Color.RED);
		unlockButton.setText(R.string.incorrect);

		// After 3000 ms the button gets its white text, label and enabled state back. Until then,
		// submits from the button are blocked, though the keyboard Go action still calls submit.
		new Handler().postDelayed(this::resetUnlockButton, 3000);
	}

	private void unlock() {
		DebugLog.logCall();
		exitOnBack = false;
		finish();
	}

	// No stored code means there is nothing to check.
	private boolean isCodeCorrect() {
		DebugLog.logCall();
		String actual = recoveryInfo.getCode();
		// Only the entry is trimmed; the stored code is compared as it is, and the comparison is
		// case-sensitive.
		String entered = codeField.getText().toString().trim();
		return  actual == null
			|| "".equals(actual)
			|| entered.equals(actual);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (exitOnBack) {
			finishAffinity();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.logCall();
		setContentView(R.layout.activity_codelock);

		codeField = findViewById(R.id.code);
		codeField.setImeActionLabel(getString(R.string.unlock), EditorInfo.IME_ACTION_GO);
		unlockButton = findViewById(R.id.unlock);
		TextView forgotButton = findViewById(R.id.forgot);

		recoveryInfo.refresh();

		unlockButton.setOnClickListener(this::onUnlockClick);
		codeField.setOnEditorActionListener(this::onEditorAction);
		forgotButton.setOnClickListener(this::onForgotClick);

		UiHelper.showKeyboard(codeField);
		findViewById(R.id.dummy).requestFocus();
	}

}
