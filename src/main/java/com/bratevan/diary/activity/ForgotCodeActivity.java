/*
 * Shows the stored recovery question and, when the typed answer matches the stored one, displays
 * the lock code in a message; otherwise it marks the answer field with an error.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevan.diary.R;

import i1.RecoveryInfo;

import l1.UiHelper;

import util.AppUtils;

public class ForgotCodeActivity extends BaseActivity {

	/**
	 * The typed answer is trimmed and compared ignoring case, so "Paris " matches "paris". An
	 * empty entry reports mandatory rather than incorrect, and a match returns early so no error
	 * is set on the field.
	 */
	private void checkAnswer(EditText answerField, String answer, String code, View unused) {
		String userAnswer = answerField.getText().toString().trim();
		AppUtils.hideKeyboard(this, answerField);

		int error = 0;
		if (userAnswer.length() < 1) {
			error = R.string.mandatory;
		} else if (answer.equalsIgnoreCase(userAnswer)) {
			UiHelper.showMessage(this, getString(R.string.your_code) + " " + code);
			return;
		} else {
			error = R.string.incorrect;
		}
		answerField.setError(getString(error));
		UiHelper.showToast(this, error);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_code);

		// View
		TextView questionView = findViewById(R.id.question);
		final EditText answerField = findViewById(R.id.answer);
		// Model
		RecoveryInfo recoveryInfo = RecoveryInfo.getInstance();
		final String answer = recoveryInfo.getAnswer();
		final String code = recoveryInfo.getCode();
		// Populate with current data
		questionView.setText(recoveryInfo.getQuestion());
		// Controller
		findViewById(R.id.ok)
			.setOnClickListener(v -> checkAnswer(answerField, answer, code, v));
	}
}
