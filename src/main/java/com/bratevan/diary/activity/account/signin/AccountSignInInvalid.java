/*
 * Shows a fixed message screen for a rejected sign-in; AccountSignIn opens it with request code 13
 * when the server replies invalid_login_error.
 */
package com.bratevan.diary.activity.account.signin;

import android.os.Bundle;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.base.DetailedMessageActivity;

public class AccountSignInInvalid extends DetailedMessageActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.account);
		setHeadline(R.string.invalid_login);
		setMessage(R.string.if_you_forgot_password);
	}
}
