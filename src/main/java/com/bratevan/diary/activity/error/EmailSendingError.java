/*
 * Error screen reporting that the server failed to send an email to the address in the "email"
 * intent extra, asking the user to retry later and logging the event once, on first creation.
 */
package com.bratevan.diary.activity.error;

import android.content.Intent;
import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class EmailSendingError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String email = intent.getStringExtra("email");
		setHeadline(R.string.email_sending_issue);
		setSubtitle(email);
		setMessage(R.string.server_failed_send_email);
		setFooterText(R.string.please_try_again_later);
		if (savedInstanceState == null) logEvent("email_sending_error");
	}
}
