/*
 * Lets the user ask a server to email them their stored code lock. Tapping the default view checks
 * connectivity, swaps in the progress view and starts SendCodeTask. The task reads the saved email
 * and code from AppPreferences on a background thread and posts them, with the device language,
 * through Analytics.request. Its onPostExecute restores the default view, then opens the success
 * screen and finishes on a "Success" reply, or shows an error for any other reply.
 */
package com.bratevan.diary.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.AppPreferences;
import com.bratevan.diary.core.BaseActivity;
import com.bratevan.diary.core.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class CodelockRecoveryActivity extends BaseActivity {

	private View progressView;
	private View defaultView;

	private static class SendCodeTask extends AsyncTask <Void, Void, String> {

		/**
		 * Held weakly so a pending request does not keep a closed activity alive; both callbacks
		 * return early once the reference is cleared.
		 */
		private final WeakReference<CodelockRecoveryActivity> activityRef;

		private SendCodeTask(CodelockRecoveryActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The activity also serves as the Context for preferences and the request, so a
			// cleared reference means nothing is sent.
			Context context = activityRef.get();

			if (context == null)
				return null;

			AppPreferences pref = new AppPreferences(context);
			HashMap<String, String> postParams = new HashMap<>();
			String email, codelock;

			email = pref.getCodelockEmail();
			codelock = pref.getCodelock();

			postParams.put("email", email);

			// "code" is only sent when it could be encoded
			try {
				postParams.put("code", URLEncoder.encode(codelock, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Two-letter lowercase language code of the device locale, e.g. "en".
			postParams.put("lang", Locale.getDefault().getLanguage());

			Logger.log("Post code recovery");
			return Analytics.request(context, "coderecovery", postParams);
		}

		@Override
		protected void onPostExecute(String response) {
			CodelockRecoveryActivity activity = activityRef.get();

			if (activity == null)
				return;

			Logger.log("Response : " + response);
			activity.showProgress(false);
			// The match ignores case, so "SUCCESS" also counts; a null response goes to the error
			// branch because equalsIgnoreCase returns false for null.
			if ("Success".equalsIgnoreCase(response)) {
				final Intent intent = new Intent(activity, CodelockRecoverySuccessActivity.class);
				activity.startActivityForResult(intent, 0);
				activity.finish();
			} else {
				activity.showMessage(R.string.an_error_occurred);
			}
		}
	}

	/**
	 * Keeps exactly one of the two views visible: progress while a request is running, the default
	 * (send) view otherwise.
	 */
	private void showProgress(boolean show) {
		if (show) {
			progressView.setVisibility(View.VISIBLE);
			defaultView.setVisibility(View.GONE);
		} else {
			progressView.setVisibility(View.GONE);
			defaultView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_codelock_recovery);

		progressView = findViewById(R.id.progress_view);
		defaultView = findViewById(R.id.default_view);
		defaultView.setVisibility(View.VISIBLE);
		findViewById(R.id.action).setVisibility(View.GONE);
		final TextView titleView = (TextView) findViewById(R.id.tb_title);
		final View backButton = findViewById(R.id.tb_back);
		final TextView instructions = (TextView) findViewById(R.id.instructions);
		String instructionText = getString(R.string.codelock_recovery_instructions);
		// When no recovery email is stored, the literal placeholder "[email]" is shown in the
		// instructions instead.
		String userEmail = prefs.getCodelockEmail();
		if (userEmail == null)
			userEmail = "[email]";
		// The instruction string resource carries a "%var1" token that is replaced with the email.
		instructionText = instructionText.replace("%var1", userEmail);
		instructions.setText(instructionText);

		titleView.setText(R.string.codelock_recovery);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// The default view acts as the send button.
		defaultView.setOnClickListener(new View.OnClickListener() {
			@SuppressLint({"InlinedApi", "NewApi"})
			@Override
			public void onClick(View v) {
				Logger.log("Onclick SEND");

				if (!isNetworkAvailable()) {
					showNetworkError();
				} else {
					Logger.log("Pre SendTask");
					// Hiding the default view before the task starts stops repeat taps from
					// starting a second request until onPostExecute shows it again.
					showProgress(true);
					new SendCodeTask(CodelockRecoveryActivity.this).execute();
				}
			}
		});
	}
}
