/*
 * Shows the stored security question and, when OK is tapped, compares the typed answer with the
 * stored one and shows the passcode if they match. The code, question and answer are read once
 * from the UserProfile singleton in onCreate and captured by the click listener.
 */
package com.bratevan.diary.activity.codelock;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevan.diary.R;

import base.PasscodeActivity;

import model.UserProfile;

public class ForgotCode2 extends PasscodeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_code_2);
		TextView question = (TextView) findViewById(R.id.question);
		EditText answerField = (EditText) findViewById(R.id.answer);
		UserProfile profile = UserProfile.getInstance();
		String myCode = profile.getCode();
		String myQuestion = profile.getQuestion();
		String myAnswer = profile.getAnswer();
		question.setText(myQuestion);
		findViewById(R.id.ok).setOnClickListener(view -> checkAnswer(answerField, myAnswer, myCode, view));
	}

	private void checkAnswer(EditText answerField, String answer, String code, View sender) {
		String answerText = answerField.getText().toString().trim();
		hideKeyboard(answerField);
		// 0 means the answer was correct and the code has been shown
		int message = 0;
		// Input is trimmed first, so an answer of only spaces counts as empty and gets the
		// mandatory-field error.
		if (answerText.length() < 1) message = R.string.mandatory;
		else if (answer.equalsIgnoreCase(answerText)) {
			showMessage(getString(R.string.your_code_is) + " " + code);
		}
		else message = R.string.incorrect;
		if (message == 0) return;
		answerField.setError(getString(message));
		showWarning(message);
	}
}
