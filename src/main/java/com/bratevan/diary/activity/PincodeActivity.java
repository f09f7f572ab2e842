/*
 * Guards entry to the note list with a four-digit PIN kept in shared preferences, opening
 * NoteListActivity and finishing on a match. The attempts counter survives recreation through the
 * saved state. The third wrong entry removes token, pincode and remember from preferences and
 * disables the form.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevan.diary.R;

public class PincodeActivity extends TrackedActivity {

	private EditText pincode;
	private Button ok;

	/**
	 * Wrong entries so far; at 3 the form stays locked.
	 */
	private int attempts = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pincode);

		if (savedInstanceState != null) {
			attempts = savedInstanceState.getInt("attempts");
		}

		// Read once; the click handler compares each entry against this value.
		final String storedPincode = getSharedPreferences().getString("pincode", "");

		pincode = (EditText) findViewById(R.id.pincode);
		pincode.setInputType(InputType.TYPE_CLASS_NUMBER);
		pincode.setTransformationMethod(PasswordTransformationMethod.getInstance());

		ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pincode.setError(null);
				if (pincode.getText().toString().trim().length() == 0) {
					pincode.setError(getErrorText(R.string.field_required));
					pincode.requestFocus();
				} else if (pincode.getText().toString().trim().length() != 4) {
					pincode.setError(getErrorText(R.string.pincode_4_digit));
					pincode.requestFocus();
				} else if (pincode.getText().toString().trim().compareTo(storedPincode) == 0) {
					final Intent intent = new Intent(PincodeActivity.this,
							NoteListActivity.class);
					startActivity(intent);
					finish();
				} else {
					// attempts counts earlier misses, so misses one and two only show an error (0
					// to 1, then 1 to 2). The third, seen with attempts at 2, raises it to 3,
					// clears the login and locks the screen.
					if (attempts > 1) {
						attempts++;
						getSharedPreferences().edit().remove("token").remove("pincode")
								.remove("remember").commit();
						toast(R.string.wrong_pincode_logout);
						disableAll();
					} else {
						pincode.setError(getErrorText(R.string.incorrect_pincode));
						pincode.requestFocus();
						attempts++;
					}
				}
			}
		});

		// A restored count of 3 keeps a recreated screen locked.
		if (attempts > 2) {
			disableAll();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("attempts", attempts);
		super.onSaveInstanceState(outState);
	}

	private void disableAll() {
		pincode.setEnabled(false);
		ok.setEnabled(false);
		((TextView) findViewById(R.id.instructions)).setText(R.string.wrong_pincode_logout);
	}
}
