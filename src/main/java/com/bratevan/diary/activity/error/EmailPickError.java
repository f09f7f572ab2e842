/*
 * Error screen shown when the chosen account is not an email address, logging its event only on
 * first creation, not on recreation.
 */
package com.bratevan.diary.activity.error;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class EmailPickError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeadline(R.string.invalid_email);
		setMessage(R.string.the_selected_account_was_not_an_email);
		if (savedInstanceState == null) logEvent("email_pick_error");
	}
}
