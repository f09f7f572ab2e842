/*
 * Shows the stored recovery email and, on a button press, sends the stored code, that email and
 * the device locale as a background request, then turns the returned string into an error display
 * or a follow-up screen. The click handler checks connectivity, swaps the form for a progress view
 * and starts a task that holds the activity only weakly. The follow-up screen uses request code
 * 24; any result for that code makes this screen return RESULT_OK and close.
 */
package com.bratevan.diary.activity.codelock;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratevan.diary.R;
import base.BaseActivity;
import com.bratevan.diary.utils.Logger;
import com.bratevan.diary.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class CodelockRecover extends BaseActivity
{
	// UI references.
	private View formView;
	private View progressView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so even a cancelled follow-up screen closes this one.
		if (requestCode == 24)
		{
			setResult(RESULT_OK);
			finish();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_codelock_recovery);
		setToolbarTitle(R.string.codelock);
		formView = findViewById(R.id.form);
		TextView subtitle = (TextView) findViewById(R.id.subtitle);
		Button action = (Button) findViewById(R.id.action);
		progressView = findViewById(R.id.progress);
		subtitle.setText(prefs.getRecoveryEmail());
		action.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
				{
					// Offline, no task starts and the form stays visible.
					showOfflineError(false);
				}
				else
				{
					Logger.log("Pre SendTask");
					showProgress(true);
					RecoverTask task = new RecoverTask(CodelockRecover.this);
					task.execute();
				}
			}
		});
	}

	/**
	 * Being static, the task keeps no hidden reference to the activity; the weak reference lets a
	 * closed screen be collected while the request runs.
	 */
	private static class RecoverTask extends AsyncTask<Void, Void, String>
	{
		private final WeakReference<CodelockRecover> activityRef;

		private RecoverTask(CodelockRecover activity)
		{
			activityRef = new WeakReference<>(activity);
		}
		@Override
		protected String doInBackground(Void... params)
		{
			// short pause so the progress view is visible
			NetworkUtils.sleep(1000);
			CodelockRecover self = activityRef.get();
			if (self == null)
			{
				// Once a weak reference is cleared it stays cleared, so onPostExecute will also
				// find no activity and only log.
				return null;
			}
			HashMap<String, String> map = new HashMap<>();
			String email = self.prefs.getRecoveryEmail();
			String code = self.prefs.getCode();
			map.put("email", email);
			try
			{
				// Only the code is URL-encoded; the checked exception from encode is mapped to the
				// "encoding_error" string that onPostExecute matches.
				map.put("code", URLEncoder.encode(code, "UTF-8"));
				map.put("lang", Locale.getDefault().getLanguage());
				map.put("country", Locale.getDefault().getCountry());
				Logger.log("Post code recovery");
				return self.postRequest("coderecovery", map);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return "encoding_error";
			}

		}

		@Override
		protected void onPostExecute(final String strResult)
		{
			Logger.log("Response : " + strResult);
			// Exact matches ignore case, but "maintenance" is matched with contains, so a reply
			// such as "server_maintenance" shows the maintenance error.
			CodelockRecover self = activityRef.get();
			if (self == null)
			{
				Logger.log("act is null");
			}
			else if (strResult == null)
			{
				self.showServerError(false);
			}
			else if ("encoding_error".equalsIgnoreCase(strResult))
			{
				self.showEncodingError(false);
			}
			else if (strResult.contains("maintenance"))
			{
				self.showMaintenanceError(false);
			}
			else if ("params_error".equalsIgnoreCase(strResult))
			{
				self.showError(false, "params_error");
			}
			else if ("email_invalid_error".equalsIgnoreCase(strResult))
			{
				self.showError(false, "email_invalid_error");
			}
			else if ("contact_missing".equalsIgnoreCase(strResult))
			{
				self.showContactUnknownError(false, self.prefs.getRecoveryEmail());
			}
			else if ("contact_blocked".equalsIgnoreCase(strResult))
			{
				self.showContactBlockedError(false, self.prefs.getRecoveryEmail());
			}
			else if ("email_not_verified".equalsIgnoreCase(strResult))
			{
				self.showEmailNotVerifiedError(self.prefs.getRecoveryEmail(), false);
			}
			else if ("email_speeding_error".equalsIgnoreCase(strResult))
			{
				self.showEmailSpeedingError(false, self.prefs.getRecoveryEmail());
			}
			else if ("ip_speeding_error".equalsIgnoreCase(strResult))
			{
				self.showIpSpeedingError(false);
			}
			else if ("mailing_error".equalsIgnoreCase(strResult))
			{
				self.showEmailSendingError(false, self.prefs.getRecoveryEmail());
			}
			else if ("success".equalsIgnoreCase(strResult))
			{
				// The request code 24 ties this launch to onActivityResult above.
				self.startForResult(CodelockRecoverDone.class, 24);
			}
			else
			{
				// unhandled response
				self.showError(false, "general_error");
			}
			// The progress view is hidden after every reply, including success, while the activity
			// still exists.
			if (self != null)
			{
				self.showProgress(false);
			}
		}
	}

	/**
	 * True shows the spinner and hides the form; false does the reverse, so only one of them is
	 * visible.
	 */
	private void showProgress(final boolean show)
	{
		if (show)
		{
			progressView.setVisibility(View.VISIBLE);
			formView.setVisibility(View.GONE);
		}
		else
		{
			progressView.setVisibility(View.GONE);
			formView.setVisibility(View.VISIBLE);
		}
	}

}
