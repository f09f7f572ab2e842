/*
 * Asks the user to rate the app, offering the store listing or a later dismissal. Each creation
 * raises rating_activity_starts, which NoteListActivity checks for zero, so that screen opens it
 * only once.
 */
package com.bratevan.diary.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bratevan.diary.R;

public class RatingActivity extends TrackedActivity {

	private Button rate;
	private Button later;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_and_review);
		findViewById(R.id.rate_buttons).setVisibility(View.VISIBLE);
		findViewById(R.id.rating_bar).setVisibility(View.GONE);

		// Incremented before either button is pressed, so merely showing the screen counts as a
		// start.
		int starts = getSharedPreferences().getInt("rating_activity_starts", 0);
		getSharedPreferences().edit().putInt("rating_activity_starts", starts + 1).commit();

		rate = (Button) findViewById(R.id.rate);
		rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bratevan.diary"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					log("No store app: " + e.getMessage());
				}

				getSharedPreferences().edit().putBoolean("rating_visited", true).commit();

				finish();
			}

		});

		later = (Button) findViewById(R.id.not_now);
		later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}
}
