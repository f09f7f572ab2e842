package com.bratevan.diary.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bratevan.diary.R;

/**
 * Started by SplashActivity when the server names a newer app version: shows that version and
 * what is new, and offers the store listing.
 */
public class UpdateAppActivity extends TrackedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_app);

		((TextView) findViewById(R.id.current_app_version_name))
				.setText(getIntent().getStringExtra("current_app_version_name"));
		((TextView) findViewById(R.id.whats_new)).setText(getIntent().getStringExtra("whats_new"));

		findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bratevan.diary"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					log("No store app: " + e.getMessage());
				}
			}
		});
	}
}
