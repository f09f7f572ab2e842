/*
 * Lets the user pick how often a reminder fires, using a seek bar whose position 0 means off and 1
 * to 10 are intervals. onCreate loads the stored interval into the bar, and each move only
 * relabels it. The value is stored only when the save menu item calls saveInterval, which
 * schedules or cancels the reminder and opens a confirmation screen. When that screen returns,
 * onActivityResult closes this one with RESULT_OK.
 */
package com.bratevan.diary.activity.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratevan.diary.R;

import base.BaseActivity;

import util.AppLog;
import util.AppUtils;

public class Reminder extends BaseActivity {

    /**
     * Shows the label text for the bar's current position, as written by updateIntervalLabel.
     */
    private TextView intervalLabel;
    /**
     * Position is the interval itself, with 0 meaning off; saveInterval reads it.
     */
    private SeekBar seekBar;

    /**
     * Runs only from the save menu item, so moving the bar alone changes nothing stored.
     */
    private void saveInterval() {
        int interval = seekBar.getProgress();
        // The old value is read here before setReminderInterval overwrites it on the next line.
        AppLog.debug("new interval: " + interval + ", vs old: " + prefs.getReminderInterval());
        prefs.setReminderInterval(interval);
        trackSetting("pref_reminder", Integer.valueOf(interval).toString());
        // Any positive interval counts as on. The request codes 76 and 77 are the ones
        // onActivityResult waits for.
        if (interval > 0) {
            startForResult(ReminderActivated.class, 76);
            AppUtils.scheduleReminder(this);
            AppUtils.askNotificationPermission(this);
            analytics.logEvent("reminder_activated", new Bundle());
        } else {
            startForResult(ReminderDeactivated.class, 77);
            AppUtils.cancelReminder(this);
            analytics.logEvent("reminder_deactivated", new Bundle());
        }
    }

    /**
     * Label rule: 0 or less shows no_reminder, 1 shows daily, and larger values fill "%var1" in
     * num_days. For example, 3 puts "3" into that text.
     */
    private void updateIntervalLabel(int progress) {
        if (progress <= 0) {
            intervalLabel.setText(R.string.no_reminder);
        } else if (progress == 1) {
            intervalLabel.setText(R.string.daily);
        } else {
            String text = getString(R.string.num_days);
            intervalLabel.setText(text.replace("%var1", Integer.toString(progress)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either confirmation screen returning, whatever its result, ends this screen as a
        // success. Other request codes are left to the superclass.
        if (requestCode == 76 || requestCode == 77) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);
        setToolbarTitle(R.string.reminder_setup);
        intervalLabel = (TextView) findViewById(R.id.txt);
        AppLog.debug("fetch interval: " + prefs.getReminderInterval());
        // Stored values outside the bar's range are clamped. For example, 15 shows as 10 and -2
        // shows as 0, and only a later save writes the clamped value back.
        final int storedInterval = prefs.getReminderInterval();
        final int progress = storedInterval < 0 ? 0 : storedInterval > 10 ? 10 : storedInterval;
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateIntervalLabel(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar only logs; nothing is saved here.
                AppLog.trace();
            }
        });
        // The listener does not fire for the setProgress above, so the label is set by hand once.
        updateIntervalLabel(progress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reminder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.trace();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.nav_save:
                saveInterval();
                break;
        }
        // Returns true for every item, including ones neither case handles.
        return true;
    }
}
