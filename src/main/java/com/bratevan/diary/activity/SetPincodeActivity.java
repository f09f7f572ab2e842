/*
 * Lets the user set, change or remove the four-digit PIN kept in shared preferences under
 * "pincode", with the field prefilled with the current one. A change or removal is confirmed on
 * SetPincodeSuccessActivity, which receives its title and message as intent extras. An unchanged
 * PIN simply closes the screen.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bratevan.diary.R;

public class SetPincodeActivity extends TrackedActivity {

	private Button ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pincode);

		final EditText pincode = (EditText) findViewById(R.id.pincode);
		pincode.setInputType(InputType.TYPE_CLASS_NUMBER);
		pincode.setTransformationMethod(PasswordTransformationMethod.getInstance());

		// null means no PIN is stored; it decides whether a blank entry removes one or is an
		// error.
		final String storedPincode = getSharedPreferences().getString("pincode", null);

		if (storedPincode != null) {
			pincode.setText(storedPincode);
		}

		// Puts the cursor after any prefilled PIN.
		pincode.setSelection(pincode.length());

		ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A blank field removes an existing PIN; with none stored it is rejected like any
				// length other than four.
				if (pincode.getText().toString().trim().length() == 0) {
					if (storedPincode != null) {
						getSharedPreferences().edit().remove("pincode").commit();
						final Intent intent = new Intent(SetPincodeActivity.this,
								SetPincodeSuccessActivity.class);
						intent.putExtra("title", getString(R.string.pincode_removed));
						intent.putExtra("message",
								getString(R.string.pincode_removed_instructions));
						startActivity(intent);
						finish();
					} else {
						pincode.setError(getErrorText(R.string.four_character_required));
					}
				} else if (pincode.getText().toString().trim().length() == 4) {

					// Resubmitting the stored PIN writes nothing and shows no confirmation.
					if (pincode.getText().toString().trim().equals(storedPincode)) {
						finish();
					} else {
						getSharedPreferences()
								.edit()
								.putString("pincode", pincode.getText().toString())
								.commit();
						final Intent intent = new Intent(SetPincodeActivity.this,
								SetPincodeSuccessActivity.class);
						intent.putExtra("title", getString(R.string.pincode_set));
						intent.putExtra("message",
								getString(R.string.pincode_set_instructions));
						startActivity(intent);
						finish();
					}

				} else {
					pincode.setError(getErrorText(R.string.four_character_required));
				}

			}
		});
	}
}
