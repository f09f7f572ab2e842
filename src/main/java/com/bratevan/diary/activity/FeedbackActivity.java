/*
 * Collects free-text feedback and posts it to a server. submitFeedback checks for non-blank text
 * and a network connection, hides the keyboard, swaps the send button for a progress bar and
 * starts SendFeedbackTask. The task gathers values from AppPreferences and the activity and calls
 * Analytics.request. onPostExecute restores the button and picks a message from the reply: null
 * means no connection, exactly "Success" closes the screen, and anything else is an error. Back
 * and the toolbar back button go through confirmExit, which offers to send non-blank text before
 * leaving.
 */
package com.bratevan.diary.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.AppPreferences;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class FeedbackActivity extends BaseActivity2 {

	private EditText feedbackText;
	private ProgressBar progressBar;
	private Button sendButton;

	private static class SendFeedbackTask extends AsyncTask <Void, Void, String> {
		private final WeakReference<FeedbackActivity> activityRef;
		/**
		 * The text is captured when the task is created, so edits made while it runs do not change
		 * what is sent.
		 */
		private final String text;

		SendFeedbackTask(FeedbackActivity activity, String txt) {
			activityRef = new WeakReference<>(activity);
			text = txt;
		}

		@Override
		protected String doInBackground(Void... params) {
			FeedbackActivity activity = activityRef.get();

			if (activity == null)
				return null;

			HashMap<String, String> postParams = new HashMap<>();
			String rmail;
			String gpa;

			// On UnsupportedEncodingException the method returns "EncodingError". onPostExecute
			// treats that like any other non-"Success" reply and shows the generic error.
			try {
				AppPreferences pref = new AppPreferences(activity);
				gpa = pref.getGpa();
				rmail = pref.getCodelockEmail();
				// Missing recovery email and gpa values become empty strings, so every key is
				// given a string value.
				if (rmail == null)
					rmail = "";
				if (gpa == null)
					gpa = "";

				// Only the free text is URL-encoded here. The other values are passed to
				// Analytics.request as they are.
				postParams.put("text", URLEncoder.encode(text, "UTF-8"));
				postParams.put("gpa", gpa);
				postParams.put("app_ver", activity.getAppVersion());
				postParams.put("install_id", activity.getInstallId());
				// Concatenating with "" turns the API level into text, e.g. 21 becomes "21".
				postParams.put("sdk_ver", "" + Build.VERSION.SDK_INT);
				postParams.put("rmail", rmail);
				postParams.put("lang", Locale.getDefault().getLanguage());
				postParams.put("token", pref.getToken());

				return Analytics.request(activity, "feedback/create", postParams);

			} catch (UnsupportedEncodingException e) {
				Logger.log("UnsupportedEncodingException: " + e.toString());
			}
			return "EncodingError";
		}

		@Override
		protected void onPostExecute(String json) {
			FeedbackActivity activity = activityRef.get();

			if (activity == null)
				return;

			// The send button is restored before the reply is checked, so a failed send can be
			// retried right away.
			activity.sendButton.setVisibility(View.VISIBLE);
			activity.progressBar.setVisibility(View.GONE);
			Logger.log("Response : " + json);
			// Unlike the code-recovery reply, this check is case-sensitive: only exactly "Success"
			// counts, and null is reported as a connection failure.
			if (json == null) {
				activity.showMessage(R.string.could_not_connect_to_server);
			} else if (!"Success".equals(json)) {
				activity.showMessage(R.string.an_error_occurred);
			} else {
				activity.showMessage(R.string.feedback_sent);
				activity.finish();
			}
		}
	}

	private void submitFeedback() {
		if (validateText()) {
			if (isNetworkAvailable()) {
				hideKeyboard(feedbackText);
				progressBar.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.GONE);
				// The untrimmed text is sent; trimming is used only for the blank check.
				new SendFeedbackTask(this, feedbackText.getText().toString()).execute();
			} else
				showNetworkError();
		}
	}

	/**
	 * Whitespace-only text counts as empty.
	 */
	private boolean validateText() {
		boolean valid = true;
		if (feedbackText.getText().toString().trim().length() < 1) {
			showMessage(R.string.mandatory);
			feedbackText.setError(getString(R.string.mandatory));
			feedbackText.requestFocus();
			valid = false;
		}
		return valid;
	}

	/**
	 * "Yes" sends the feedback and "no" closes the screen without sending it. The dialog is
	 * cancelable, so dismissing it keeps the screen open. It is stored in the inherited dialog
	 * field so that onDestroy can dismiss it.
	 */
	private void showDiscardDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
		builder.setMessage(R.string.save_changes);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				submitFeedback();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				finish();
			}
		});
		dialog = builder.show();
	}

	private void confirmExit() {
		// Blank text closes the screen at once; any non-blank text triggers the send-or-discard
		// prompt.
		if (feedbackText.getText().toString().trim().length() > 0) {
			showDiscardDialog();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);

		feedbackText = (EditText) findViewById(R.id.feedback);
		progressBar = (ProgressBar) findViewById(R.id.progress_view);
		final TextView titleView = (TextView) findViewById(R.id.tb_title);
		final View backButton = findViewById(R.id.tb_back);
		sendButton = (Button) findViewById(R.id.default_view);

		// The stored text size is applied in scaled pixels, so it also follows the system font
		// scale.
		int fontSize = prefs.getTextSize();
		feedbackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		progressBar.setVisibility(View.GONE);
		InputFilter[] filters = new InputFilter[1];
		// Caps the number of characters that can be entered at the integer resource
		// max_length_body_text.
		filters[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_body_text));
		feedbackText.setFilters(filters);

		sendButton.setVisibility(View.VISIBLE);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitFeedback();
			}
		});

		titleView.setText(R.string.give_feedback);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmExit();
			}
		});

		feedbackText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				Logger.trace();
				// submitFeedback validates again itself; after a send starts, false lets the
				// default editor-action handling run, while true on failure keeps the action
				// consumed.
				if (validateText()) {
					submitFeedback();
					return false;
				}
				return true;
			}
		});

		findViewById(R.id.dummy).requestFocus();
		if (savedInstanceState == null) {
			Bundle params = new Bundle();
			params.putString("screen_name", getClass().getSimpleName());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissal is wrapped so an exception from a dialog whose window is already gone cannot
		// crash destruction; the field is then cleared to drop the reference.
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ignored) {
			}
			dialog = null;
		}
	}

}
