package com.bratevan.diary.activity.error;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

/**
 * Error screen for an unexpected server response. It uses the same text as headline and message,
 * asks the user to retry later and labels its action Close.
 */
public class TokenRenewError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.error);
		setHeadline(R.string.unexpected_server_response);
		setMessage(R.string.unexpected_server_response);
		setFooterText(R.string.please_try_again_later);
		setActionLabel(R.string.close);
		if (savedInstanceState == null) logEvent("token_renew_error");
	}
}
