/*
 * Confirms that the reminder was turned on, with no detail text. It logs the event only on a fresh
 * start, not when the screen is rebuilt from saved state.
 */
package com.bratevan.diary.activity.reminder;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.MessageActivity;

public class ReminderActivated extends MessageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.reminder);
        setHeadline(R.string.reminder_activated);
        setDetails(null);
        if (savedInstanceState == null) {
            logEvent("reminder_activated");
        }
    }
}
