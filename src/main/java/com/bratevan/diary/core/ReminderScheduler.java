package com.bratevan.diary.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The reminder alarm: every "reminder_days" days (0 = no reminder) it broadcasts to a notification
 * receiver: NotificationReceiver for this family's screens, NotifyReceiver for the base.* family's.
 * Setting or cancelling it cancels the alarms to both, so one reminder alarm is set at a time.
 */
public class ReminderScheduler {

    public static final String NOTIFICATION_RECEIVER = "com.bratevan.diary.receiver.NotificationReceiver";
    public static final String NOTIFY_RECEIVER = "com.bratevan.diary.receiver.NotifyReceiver";

    private final Context context;
    private final String receiver;

    public ReminderScheduler(Context context) {
        this(context, NOTIFICATION_RECEIVER);
    }

    public ReminderScheduler(Context context, String receiver) {
        this.context = context.getApplicationContext();
        this.receiver = receiver;
    }

    /** Arms the alarm again from the stored setting, as at each start of the app. */
    public void reset() {
        int days = context.getSharedPreferences("diary", Context.MODE_PRIVATE).getInt("reminder_days", 0);
        cancel();
        if (days > 0) {
            long interval = days * AlarmManager.INTERVAL_DAY;
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, reminder(receiver));
        }
    }

    public void cancel() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(reminder(NOTIFICATION_RECEIVER));
        alarms.cancel(reminder(NOTIFY_RECEIVER));
    }

    private PendingIntent reminder(String receiver) {
        Intent intent = new Intent().setClassName(context, receiver);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
