package com.bratevan.diary.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bratevan.diary.R;

import util.AppUtils;

/** The reminder: its alarm (as the reminder screen sets it) and the notification it shows. */
public final class Scheduler {

    private static final String CHANNEL = "reminder";
    private static final int NOTIFICATION_ID = 1;

    private Scheduler() {
    }

    /** Sets the reminder alarm again for the stored interval (none when no reminder is set). */
    public static void schedule(Context context) {
        AppUtils.scheduleReminder(context);
    }

    /** Posts the reminder; a tap opens the app with "from_notification" true. */
    public static void showNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.reminder), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent().setClassName(context, "com.bratevan.diary.activity.splash.Splash")
                .putExtra("from_notification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.reminder_title))
                .setContentText(context.getString(R.string.reminder_text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
