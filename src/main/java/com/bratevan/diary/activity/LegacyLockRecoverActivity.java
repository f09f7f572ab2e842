/*
 * Lets the user have the lock code sent to the recovery e-mail through a view model, and mirrors
 * the model's loading, result and error streams on screen. A click reads the e-mail and code from
 * the shared recovery data and hands them to the view model. The observers registered in onCreate
 * then drive the spinner, the button and the closing of the screen.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bratevan.diary.R;

import i1.RecoveryInfo;

import p1.DebugLog;

import q1.LegacyRecoverViewModel;

/**
 * Sends the stored lock code to the stored e-mail address (legacy lock setup).
 */
public class LegacyLockRecoverActivity extends AppCompatActivity {

	private Button sendButton;
	private View spinner;
	private final RecoveryInfo recoveryInfo = RecoveryInfo.getInstance();
	private LegacyRecoverViewModel viewModel;

	private void showError(Exception error) {
		String message = getString(R.string.error) + ": " + error.getMessage();
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void onSendClick(View v) {
		sendCode();
	}

	/**
	 * Loading true disables the send button and shows the spinner, and false does the reverse, so
	 * a second send cannot be started while one is pending.
	 */
	private void setLoading(boolean loading) {
		boolean status = !loading;
		sendButton.setEnabled(status);
		spinner.setVisibility(status ? View.GONE : View.VISIBLE);
	}

	private void sendCode() {
		DebugLog.log("sendCodeClick");
		String email = recoveryInfo.getEmail();
		String code = recoveryInfo.getCode();
		viewModel.sendCode(email, code);
	}

	/**
	 * A false result leaves the screen open so the user can try again.
	 */
	private void onSentResult(boolean isSent) {
		DebugLog.log("isSent;" + isSent);
		if (isSent) {
			Toast.makeText(this, R.string.check_your_email, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.logCall();
		setContentView(R.layout.activity_legacy_lock_recover);

		// Theme
		View root = findViewById(R.id.root);
		if (root != null) {
			root.setBackgroundColor(recoveryInfo.getBackgroundColor());
		}
		// Views
		spinner = findViewById(R.id.spinner);
		TextView subtitle = findViewById(R.id.subtitle);
		sendButton = findViewById(R.id.btn_create);
		// Model
		subtitle.setText(recoveryInfo.getEmail());
		sendButton.setOnClickListener(this::onSendClick);
		// ViewModel
		viewModel = new ViewModelProvider(this).get(LegacyRecoverViewModel.class);
		viewModel.sentResult().observe(this, this::onSentResult);
		viewModel.loading().observe(this, this::setLoading);
		viewModel.error().observe(this, this::showError);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, marking it handled, but only the home item triggers back
		// navigation.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			super.onBackPressed();
		}
		return true;
	}
}
