/*
 * Error screen for a blocked email address. It shows the address from the "email" intent extra and
 * a notice with the support address filled in, and its action copies the address to the clipboard.
 * The help menu opens topic Q36 and the home button goes back.
 */
package com.bratevan.diary.activity.error;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class ContactBlockedError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String email = intent.getStringExtra("email");

		String support = getString(R.string.support_at_writediary_dot_com);
		String text = getString(R.string.for_assistance_contact_support);
		// Puts the support address in place of the literal %1% placeholder in the translated text.
		text = text.replace("%1%", support);

		setHeadline(R.string.email_blocked);
		setSubtitle(email);
		setMessage(R.string.there_is_a_problem_with_this_email);
		setDetails(text);
		setActionLabel(R.string.contact_support);
		setActionListener(view -> contactSupport(email, view));

		// Logged only on first creation, not when the activity is recreated from saved state, such
		// as after rotation.
		if (savedInstanceState == null) logEvent("contact_blocked_error");
	}

	private void contactSupport(String email, View view) {
		copyToClipboard(email);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.nav_help: openHelp(true, "Q36"); break;
			case android.R.id.home: super.onBackPressed(); break;
		}
		return true;
	}
}
