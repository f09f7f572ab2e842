/*
 * Error screen for too many email requests. It shows the address from the "email" intent extra and
 * asks the user to try later, with a help menu for topic Q26 and a home button that goes back.
 */
package com.bratevan.diary.activity.error;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class EmailSpeedingError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setHeadline(R.string.too_many_requests);
		setSubtitle(intent.getStringExtra("email"));
		setMessage(R.string.please_try_again_later);
		// Two separate events are logged, both only on first creation.
		if (savedInstanceState == null) {
			logEvent("mail_speeding_warnings");
			logEvent("email_speeding_error");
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
			case R.id.nav_help: openHelp(true, "Q26"); return true;
			case android.R.id.home: super.onBackPressed(); return true;
		}
		return true;
	}
}
