/*
 * Screen shown when there is no internet connection, titled Offline with a no-network icon and a
 * hint to check the connection; it logs no event.
 */
package com.bratevan.diary.activity.error;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class OfflineError extends ErrorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.offline);
		setIcon(R.drawable.ic_no_wifi_net);
		setHeadline(R.string.no_internet_connection);
		setMessage(R.string.could_not_connect_to_server);
		setFooterText(R.string.check_internet_connection);
	}
}
