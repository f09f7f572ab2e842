/*
 * Shows a confirmation whose title and message come wholly from the starting intent's extras, in
 * the oldest-message layout, and closes on OK.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bratevan.diary.R;

/**
 * Started by SetPincodeActivity with the "title" and "message" of the change it made.
 */
public class SetPincodeSuccessActivity extends TrackedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An absent extra reads as null, which setText shows as empty text, so the caller has to
		// pass both "title" and "message".
		setContentView(R.layout.activity_oldest_message);

		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra("message"));
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
