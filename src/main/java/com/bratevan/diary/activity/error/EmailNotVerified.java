/*
 * Error screen for an unverified email address taken from the "email" intent extra, with the
 * verification address filled into the explanatory text. Its action resends the verification email
 * when the device is online and otherwise opens the offline error. The help menu opens topic Q02
 * and home goes back.
 */
package com.bratevan.diary.activity.error;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bratevan.diary.R;

import base.ErrorActivity;

import util.AppUtils;

public class EmailNotVerified extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		String verifyAddress = getString(R.string.verify_at_writediary_dot_com);
		String text = getString(R.string.to_avoid_email_abuse_and_spam);
		text = text.replace("%1%", verifyAddress);

		setToolbarTitle(R.string.error);
		setHeadline(R.string.email_not_verified);
		setSubtitle(intent.getStringExtra("email"));
		setDetails(text);
		setActionLabel(R.string.verify_now);
		setActionListener(view -> resendVerification(intent, view));

		if (savedInstanceState == null) logEvent("email_not_verified_error");
	}

	private void resendVerification(Intent intent, View view) {
		// Connectivity is checked first so no send is tried offline; the email is read from the
		// intent at tap time.
		if (!AppUtils.isOnline(getApplicationContext())) showOfflineError(true);
		else sendVerificationEmail(intent.getStringExtra("email"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.nav_help: openHelp(true, "Q02"); return true;
			case android.R.id.home: super.onBackPressed(); return true;
		}
		return true;
	}
}
