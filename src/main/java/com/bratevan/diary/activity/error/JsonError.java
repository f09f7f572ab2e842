/*
 * Error screen for a JSON failure that sets only a message and a retry-later footer, logging its
 * event on first creation.
 */
package com.bratevan.diary.activity.error;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class JsonError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMessage(R.string.json_error);
		setFooterText(R.string.please_try_again_later);
		if (savedInstanceState == null) logEvent("json_error");
	}
}
