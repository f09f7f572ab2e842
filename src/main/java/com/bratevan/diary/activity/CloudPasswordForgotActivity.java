/*
 * Collects an email address and, once it passes local checks and a network check, starts a
 * background password-reset request for it. onCreate wires the input with account-email
 * suggestions, an optional address passed in the launching intent and the keyboard's send action,
 * which calls requestReset. The back button, the home menu item and exit() all close the screen.
 */
package com.bratevan.diary.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.common.BaseActivity;
import com.bratevan.diary.common.EmailSuggestions;
import com.bratevan.diary.network.PasswordResetTask;

public class CloudPasswordForgotActivity extends BaseActivity {

	/**
	 * Email address.
	 */
	private AutoCompleteTextView emailInput;

	@Override
	protected void exit() {
		finish();
	}

	/**
	 * Check email address. If valid and the network is available, start password forgot network task.
	 */
	public void requestReset() {
		// Clears any earlier error so that a now-valid entry no longer shows one.
		emailInput.setError(null);
		if (emailInput.length() < 1) {
			emailInput.setError(getString(R.string.mandatory));
			emailInput.requestFocus();
		} else if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.getText()).matches() || emailInput.getText().length() < 6) {
			emailInput.setError(getString(R.string.invalid_email));
			// Puts the cursor at the end so the user can correct the address.
			emailInput.setSelection(emailInput.getText().length());
			emailInput.requestFocus();
		} else {
			if (isNetworkAvailable()) {
				showProgress(true);
				hideKeyboard(emailInput);
				// Progress is shown and the keyboard hidden first; the started task is kept in the
				// inherited task field.
				task = new PasswordResetTask(this, emailInput.getText().toString()).execute();
			} else {
				showNetworkError();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_cloud_password_forgot);

		emailInput = (AutoCompleteTextView)findViewById(R.id.email);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				CloudPasswordForgotActivity.this,
				R.layout.autosuggest,
				EmailSuggestions.getAccountEmails(CloudPasswordForgotActivity.this)	);
		emailInput.setAdapter(adapter);
		emailInput.clearFocus();
		emailInput.setTextColor(getResources().getColor(android.R.color.black));

		// Update header text
		TextView tvTitle = (TextView)findViewById(R.id.tb_title);
		tvTitle.setText(R.string.request_password);

		findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A caller may pass an "email" extra to prefill the field; without it the field stays
		// empty.
		String email = getIntent().getStringExtra("email");
		if(email != null) {
			emailInput.setText(email);
		}

		// The keyboard's send action requests the reset.
		emailInput.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEND) requestReset();
			// Returning true only for send leaves other editor actions to default handling.
			return actionId == EditorInfo.IME_ACTION_SEND;
		});

		findViewById(R.id.default_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the background drops focus and hides the soft keyboard.
				emailInput.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(emailInput.getWindowToken(),0);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				retVal = true;
				break;
			default:
				// Any other menu item goes to the parent class.
				retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
}
