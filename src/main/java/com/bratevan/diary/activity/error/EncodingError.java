/*
 * Error screen for an encoding failure that asks the user to try again later; its event is logged
 * only when created fresh, not on recreation.
 */
package com.bratevan.diary.activity.error;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class EncodingError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeadline(R.string.an_error_occurred);
		setMessage(R.string.encoding_error);
		setFooterText(R.string.please_try_again_later);
		if (savedInstanceState == null) logEvent("encoding_error");
	}
}
