/*
 * Error screen for an unexplained problem with the email address from the "email" intent extra.
 * The support address is filled into the details text, and the action copies the email to the
 * clipboard. The help menu opens topic Q35 and home goes back.
 */
package com.bratevan.diary.activity.error;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class ContactUnknownError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		String support = getString(R.string.support_at_writediary_dot_com);
		String text = getString(R.string.for_assistance_contact_support);
		text = text.replace("%1%", support);

		setHeadline(R.string.email_issue);
		setSubtitle(intent.getStringExtra("email"));
		setMessage(R.string.an_error_occurred);
		setDetails(text);
		setActionLabel(R.string.contact_support);
		setActionListener(view -> contactSupport(intent, view));

		if (savedInstanceState == null) logEvent("contact_unknown_error");
	}

	private void contactSupport(Intent intent, View view) {
		// The extra is read again from the captured intent when the action is tapped.
		copyToClipboard(intent.getStringExtra("email"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.nav_help: openHelp(true, "Q35"); break;
			case android.R.id.home: super.onBackPressed(); break;
		}
		// Returns true for every item, including ones not matched above.
		return true;
	}
}
