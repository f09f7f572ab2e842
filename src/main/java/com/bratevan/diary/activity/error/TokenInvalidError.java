/*
 * Screen shown when the cloud connection for the stored account email is broken. Its Reconnect
 * action opens sign-in for a result, and a successful sign-in closes this screen with RESULT_OK.
 * Help opens topic Q38 and home goes back.
 */
package com.bratevan.diary.activity.error;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.sign_in.AccountSignIn;

import base.ErrorActivity;

public class TokenInvalidError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.cloud_account);
		setIcon(R.drawable.ic_cloud_off_white_24px);
		setHeadline(R.string.not_connected);
		// The subtitle comes from the inherited prefs, not from an intent extra.
		setSubtitle(prefs.getEmail());
		setMessage(R.string.the_cloud_connection_broken);
		setActionLabel(R.string.reconnect);
		setActionListener(this::openSignIn);
		if (savedInstanceState == null) logEvent("token_invalid_error");
	}

	private void openSignIn(View view) {
		startForResult(AccountSignIn.class, 11);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked. Any result other than RESULT_OK leaves this screen
		// open, so the user can retry.
		switch (resultCode) {
			case RESULT_OK:
				logEvent("token_repaired");
				setResult(RESULT_OK);
				finish();
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.nav_help: openHelp(false, "Q38"); break;
			case android.R.id.home: super.onBackPressed(); break;
		}
		return true;
	}
}
