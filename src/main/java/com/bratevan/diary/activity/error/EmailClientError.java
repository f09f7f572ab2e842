/*
 * Error screen saying no email client is available; its event is logged only on fresh creation,
 * not on recreation.
 */
package com.bratevan.diary.activity.error;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class EmailClientError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.error);
		setHeadline(R.string.an_error_occurred);
		setMessage(R.string.no_email_client);
		if (savedInstanceState == null) logEvent("email_client_error");
	}
}
