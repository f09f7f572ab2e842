/*
 * Status screen telling the user the cloud server is in maintenance and to try later; unlike the
 * error screens it extends StatusActivity and logs no event.
 */
package com.bratevan.diary.activity.error;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.StatusActivity;

public class MaintenanceModeError extends StatusActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.error);
		setIcon(R.drawable.ic_cloud_maintenance);
		setHeadline(R.string.server_maintenance);
		setMessage(R.string.cloud_server_is_in_maintenance);
		setFooterText(R.string.please_try_again_later);
	}
}
