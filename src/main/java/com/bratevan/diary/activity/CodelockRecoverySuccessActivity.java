/*
 * Confirmation screen shown after a recovery request succeeds; it sets the toolbar title and hides
 * the toolbar back button, leaving the close button to finish the screen.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity;

public class CodelockRecoverySuccessActivity extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_codelock_recovery_success);

		final TextView titleView = (TextView) findViewById(R.id.tb_title);
		final View backButton = findViewById(R.id.tb_back);

		titleView.setText(R.string.check_your_email);

		backButton.setVisibility(View.GONE);

		final View closeButton = findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}
}
