/*
 * Lets the user set or change a code lock with its recovery email, or remove an existing one. The
 * save button, the confirm-email editor action and the save-changes dialog all go through
 * saveCodelock. It runs validateFields and writes to preferences only when the entered values
 * differ from the stored ones. Back and the toolbar back button go through confirmDiscard, which
 * leaves at once when nothing changed and otherwise asks whether to save. Fields are prefilled
 * from preferences only on first creation, so text restored after a configuration change is kept.
 */
package com.bratevan.diary.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity2;

public class CodelockSetupActivity extends BaseActivity2 {

	private EditText codeField;
	private AutoCompleteTextView emailField;
	private AutoCompleteTextView confirmEmailField;

	private boolean validateEmail() {
		boolean valid = false;
		String email = emailField.getText().toString().trim();
		emailField.setError(null);

		if (email.length() < 1) {
			showMessage(R.string.mandatory);
			emailField.setError(getString(R.string.mandatory));
			emailField.requestFocus();
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.length() < 6) {
			showMessage(R.string.invalid_email);
			emailField.setError(getString(R.string.invalid_email));
			// Puts the cursor at the end of the text before focusing, so the user can correct it
			// in place.
			emailField.setSelection(emailField.getText().toString().length());
			emailField.requestFocus();
		} else
			valid = true;
		return valid;
	}

	private boolean validateConfirmEmail() {
		boolean valid = false;
		confirmEmailField.setError(null);
		String email = emailField.getText().toString().trim();
		String confirmEmail = confirmEmailField.getText().toString().trim();

		if (confirmEmail.length() < 1) {
			showMessage(R.string.mandatory);
			confirmEmailField.setError(getString(R.string.mandatory));
			confirmEmailField.requestFocus();

		} else if (!confirmEmail.equals(email)) {
			showMessage(R.string.does_not_match);
			confirmEmailField.setError(getString(R.string.does_not_match));
			confirmEmailField.requestFocus();

		} else
			valid = true;
		return valid;
	}

	private boolean validateFields() {
		// The && short-circuits, so only the first failing field shows its message and takes
		// focus, in the order code, email, confirmation.
		return validateCode() && validateEmail() && validateConfirmEmail();
	}

	/**
	 * Finishes without writing when both code and email equal the stored ones. Otherwise it stores
	 * both and replaces this screen with the activation screen. A null stored value never equals
	 * the entered text, so that case always saves.
	 */
	private void saveCodelock() {
		String nuevoCodelock = codeField.getText().toString().trim();
		String email = emailField.getText().toString().trim();

		if (validateFields()) {
			if (nuevoCodelock.equals(prefs.getCodelock()) && email.equals(prefs.getCodelockEmail()))
				finish();
			else {
				prefs.setCodelock(nuevoCodelock);
				prefs.setCodelockEmail(email);

				final Intent intent = new Intent(this, CodelockActivatedActivity.class);
				startActivityForResult(intent, 0);
				finish();
			}
		}
	}

	/**
	 * Decides whether leaving would lose edits. Only the code and the first email field are
	 * compared; the confirmation field is ignored.
	 */
	private void confirmDiscard() {
		String nuevoCodelock = codeField.getText().toString().trim();
		String email = emailField.getText().toString().trim();

		String codelock = prefs.getCodelock();
		String emailPref = prefs.getCodelockEmail();

		// A missing stored code is treated as empty. If both stored and entered codes are empty,
		// the screen closes without looking at the email.
		if (codelock == null) codelock = "";
		if (codelock.equals("") && nuevoCodelock.equals("")) {
			finish();
		} else {
			if (emailPref == null) {
				emailPref = "";
			}
			String old = codelock + emailPref;
			String nuevo = nuevoCodelock + email;
			if (old.equals(nuevo))
				finish();
			else
				showSaveChangesDialog(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveCodelock();
					}
				});
		}

	}

	/**
	 * Any non-blank code passes; there is no length or character rule.
	 */
	private boolean validateCode() {
		boolean valid = true;
		String codelock = codeField.getText().toString().trim();
		codeField.setError(null);

		if (codelock.length() < 1) {
			showMessage(R.string.mandatory);
			codeField.setError(getString(R.string.mandatory));
			codeField.requestFocus();
			valid = false;
		}
		return valid;
	}

	@Override
	public void onBackPressed() {
		// Result code 666 is set before confirmDiscard, so it is already in place on every path
		// that finishes from a back press.
		setResult(666);
		confirmDiscard();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_codelock_setup);
		findViewById(R.id.email_group).setVisibility(View.VISIBLE);

		codeField = (EditText) findViewById(R.id.code);
		emailField = (AutoCompleteTextView) findViewById(R.id.email);
		confirmEmailField = (AutoCompleteTextView) findViewById(R.id.email2);
		final TextView titleView = (TextView) findViewById(R.id.tb_title);
		final View backButton = findViewById(R.id.tb_back);
		final Button saveButton = (Button) findViewById(R.id.default_view);
		final Button removeButton = (Button) findViewById(R.id.remove);

		// Hidden by default and shown below only when a code lock is already set.
		removeButton.setVisibility(View.GONE);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDiscard();
			}
		});

		titleView.setText(R.string.codelock_setup);

		emailField.clearFocus();
		emailField.setTextColor(getResources().getColor(android.R.color.black));

		confirmEmailField.clearFocus();
		confirmEmailField.setTextColor(getResources().getColor(android.R.color.black));

		// Moves on to the email field without validating the code; returning true consumes the
		// action.
		codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				emailField.requestFocus();
				return true;
			}
		});

		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				if (validateEmail()) {
					confirmEmailField.requestFocus();
				}
				return true;
			}
		});

		confirmEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				// Returns true to consume the action and keep the user on this field when
				// validation fails; after saving it returns false so the default editor-action
				// handling still runs.
				if (validateConfirmEmail()) {
					saveCodelock();
					return false;
				}
				return true;
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveCodelock();
			}
		});

		// Removes both the code and its email, then closes; this runs only after the user confirms
		// in the dialog opened by the remove button.
		final DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.removeCodelock();
				prefs.removeCodelockEmail();
				showMessage(R.string.codelock_deactivated);
				finish();
			}
		};

		if (isCodelockSet())
			removeButton.setVisibility(View.VISIBLE);

		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog(getBaseContext().getString(R.string.deactivate_codelock), answer);
			}
		});

		// Prefill order is the stored recovery email, then the general account email if one
		// exists, otherwise empty. Both fields get the same value, so the confirmation starts out
		// matching.
		if (savedInstanceState == null) {
			String email = prefs.getCodelockEmail();
			if (email != null) {
				emailField.setText(email);
				confirmEmailField.setText(email);
			} else if (prefs.hasEmail()) {
				emailField.setText(prefs.getEmail());
				confirmEmailField.setText(prefs.getEmail());
			}

			codeField.setText(prefs.getCodelock());
			// Places the cursor after the prefilled code.
			codeField.setSelection(codeField.length());
		}

		// Gives focus to the dummy view so no input field is focused when the screen opens.
		findViewById(R.id.dummy).requestFocus();
	}

}
