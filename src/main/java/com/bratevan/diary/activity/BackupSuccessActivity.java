/*
 * Shows a fixed confirmation that the backup was sent, reusing the oldest-message layout with its
 * title and message text replaced; OK closes the screen.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bratevan.diary.R;

/**
 * Started by BackupActivity after the server has taken the backup.
 */
public class BackupSuccessActivity extends TrackedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oldest_message);

		((TextView) findViewById(R.id.title)).setText(R.string.backup_sent);
		((TextView) findViewById(R.id.message)).setText(R.string.backup_sent_instructions);
		// Finishing returns to whichever screen lies beneath this one in the task.
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
