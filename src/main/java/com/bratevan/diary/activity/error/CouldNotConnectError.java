/*
 * Error screen shown when the server cannot be reached, with a no-Wi-Fi icon and a hint to check
 * the internet connection; the event is logged only on first creation.
 */
package com.bratevan.diary.activity.error;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class CouldNotConnectError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIcon(R.drawable.ic_signal_wifi_off_black_24dp);
		setHeadline(R.string.no_connection);
		setMessage(R.string.could_not_connect_to_server);
		setFooterText(R.string.check_internet_connection);
		if (savedInstanceState == null) logEvent("could_not_connect_error");
	}
}
