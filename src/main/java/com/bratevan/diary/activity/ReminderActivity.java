/*
 * Lets the user pick a reminder interval in days with a seek bar, where 0 means no reminder. The
 * label follows the thumb during a drag, but the value is saved only when the drag ends. Saving
 * either resets the scheduler and asks for notification permission, or cancels the scheduler.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.Logger;

import util.AppUtils;

public class ReminderActivity extends BaseActivity2 {

  private TextView reminderLabel;
  private SeekBar reminderSeekBar;

  /**
   * A positive value reschedules through scheduler.reset() and asks for notification permission; 0
   * cancels any scheduled reminder.
   */
  private void saveReminderDays(int days) {
    userInfo.setReminderDays(days);

    if (days > 0) {
      scheduler.reset();
      AppUtils.askNotificationPermission(this);
    } else {
      scheduler.cancel();
    }
  }

  private void updateReminderLabel(int days) {
    // Zero and any negative value read as no reminder, and 1 reads as daily. Larger values fill
    // the "%var1" placeholder, so 5 replaces it with "5".
    if (days <= 0) {
      reminderLabel.setText(R.string.no_reminder);
    } else if (days == 1) {
      reminderLabel.setText(R.string.daily);
    } else {
      String str = getString(R.string.num_days);
      str = str.replace("%var1", Integer.toString(days));
      reminderLabel.setText(str);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_reminder);

    reminderLabel = (TextView) findViewById(R.id.txt);

    int savedDays = userInfo.getReminderDays();
    // Negative stored values are clamped so the seek bar and the label start at no reminder.
    if (savedDays < 0) {
      savedDays = 0;
    }

    reminderSeekBar = (SeekBar) findViewById(R.id.seek_bar);
    // Set before the listener is attached, so no label update fires here; the updateReminderLabel
    // call at the end sets the starting text.
    reminderSeekBar.setProgress(savedDays);
    reminderSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateReminderLabel(progress);
          }

          public void onStartTrackingTouch(SeekBar seekBar) {}

          public void onStopTrackingTouch(SeekBar seekBar) {
            Logger.flush();
            // Saving happens only when a drag ends, so positions passed through during the drag
            // never reach the scheduler.
            saveReminderDays(reminderSeekBar.getProgress());
          }
        });

    ((TextView) findViewById(R.id.tb_title)).setText(R.string.set_reminder);
    findViewById(R.id.tb_back)
        .setOnClickListener(
            new android.view.View.OnClickListener() {
              public void onClick(View v) {
                finish();
              }
            });

    updateReminderLabel(savedDays);
  }
}
