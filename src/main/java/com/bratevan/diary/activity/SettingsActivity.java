/*
 * Builds the settings screen from the settings preference XML and gives each of its eight keyed
 * entries a click listener that opens another screen. Six entries start a screen with
 * startActivity, and one opens the app's store page. The delete-account entry is started for a
 * result so that onActivityResult can pass a completed deletion back to whatever started this
 * screen. Usage tracking runs only while the environment string resource reads "production".
 */
package com.bratevan.diary.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.bratevan.diary.R;
import com.google.analytics.tracking.android.EasyTracker;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Request code for the delete-account screen, matched in onActivityResult to tell its result
	 * apart from any other.
	 */
	private static final int DELETE = 1;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The entries looked up below must exist in this XML under these exact keys, or the cast
		// result is null and setting its listener fails.
		addPreferencesFromResource(R.xml.settings);
		
		PreferenceScreen setPincode = (PreferenceScreen)findPreference("set_pincode");
		setPincode.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this, SetPincodeActivity.class) );
				// Returning false leaves the click unhandled, so the preference's default click
				// handling still runs after the new screen is started.
				return false;
			}
		});
		
		PreferenceScreen changePassword = (PreferenceScreen)findPreference("change_password");
		changePassword.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this, ChangePasswordActivity.class) );
				return false;
			}
		});
		
		PreferenceScreen deleteAccount = (PreferenceScreen)findPreference("delete_account");
		deleteAccount.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Started for a result, unlike the other entries, because a deletion must also
				// close this screen and tell its caller.
				startActivityForResult(new Intent(SettingsActivity.this, DeleteAccountActivity.class), DELETE );
				return false;
			}
		});
				
		PreferenceScreen createBackup = (PreferenceScreen)findPreference("create_backup");
		createBackup.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this, BackupActivity.class) );
				return false;
			}
		});
		
		PreferenceScreen reminder = (PreferenceScreen)findPreference("reminder");
		reminder.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this, ReminderActivity.class) );
				return false;
			}
		});		
		
		PreferenceScreen sendFeedback = (PreferenceScreen)findPreference("send_feedback");
		sendFeedback.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class) );
				return false;
			}
		});
		
		
		PreferenceScreen playStore = (PreferenceScreen)findPreference("play_store");
		playStore.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The market scheme hands the app's own id to whichever installed app claims the
				// link.
				intent.setData(Uri.parse("market://details?id=com.bratevan.diary"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// With no app to take the market link, the click is only logged and the
					// settings screen stays as it was.
					Log.w("SettingsActivity", "No store app: " + e.getMessage());
				}
				return false;
			}		
		});
		
		PreferenceScreen about = (PreferenceScreen)findPreference("about");
		about.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class) );
				return false;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful deletion is passed on: the caller gets NoteListActivity.DELETE and
		// this screen closes; any other result leaves the user in settings.
		if(requestCode == DELETE && resultCode == LoginActivity.SUCCESS) {
			setResult(NoteListActivity.DELETE);
			finish();
		}
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		// Tracking is limited to builds whose environment string is "production", and onStop
		// applies the same test so each activityStart has a matching activityStop.
		if(getString(R.string.environment).equals("production")) {
			EasyTracker.getInstance().activityStart(this);
		} 
	}
	
	@Override
    public void onStop() {
        super.onStop();
        if(getString(R.string.environment).equals("production")) {
        	EasyTracker.getInstance().activityStop(this);
        }
	} 
}
