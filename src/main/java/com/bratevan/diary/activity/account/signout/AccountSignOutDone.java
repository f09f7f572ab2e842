/*
 * Fills a message screen with fixed account strings telling the user they are disconnected and
 * working offline from now on.
 */
package com.bratevan.diary.activity.account.signout;

import android.os.Bundle;

import com.bratevan.diary.R;
import base.MessageActivity;

public class AccountSignOutDone extends MessageActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.account);
		setHeadline(R.string.disconnected);
		setMessage(R.string.from_now_on_offline);
	}
}
