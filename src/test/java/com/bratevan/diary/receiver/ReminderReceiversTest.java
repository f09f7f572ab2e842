package com.bratevan.diary.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.ReminderActivity;
import com.bratevan.diary.activity.reminder.Reminder;
import com.bratevan.diary.activity.splash.Splash;
import com.bratevan.diary.core.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** The reminder alarm reaches its receiver, which shows the notification; a reboot sets it again. */
@RunWith(RobolectricTestRunner.class)
public class ReminderReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private ShadowAlarmManager.ScheduledAlarm alarmTo(String receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver)) {
                return alarm;
            }
        }
        return null;
    }

    private ReminderActivity setOnDrawerScreen(int days) {
        ReminderActivity screen = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        SeekBar bar = screen.findViewById(R.id.seek_bar);
        bar.setProgress(days);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return screen;
    }

    private Reminder setOnFeatureScreen(int days) {
        Reminder screen = Robolectric.buildActivity(Reminder.class).setup().get();
        ((SeekBar) screen.findViewById(R.id.seek_bar)).setProgress(days);
        shadowOf(screen).clickMenuItem(R.id.nav_save);
        return screen;
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the alarm to the receiver; its notification must open the app from the notification. */
    private void fireAndTap(String receiver, int days) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmTo(receiver);
        assertNotNull(receiver, alarm);
        assertEquals(days * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        notifications.cancelAll();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(app.getString(R.string.reminder_title), shadowOf(n).getContentTitle().toString());
        assertEquals(app.getString(R.string.reminder_text), shadowOf(n).getContentText().toString());
        assertNotNull(notifications.getNotificationChannel(n.getChannelId()));

        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the reminder screens opened themselves
        }
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.bratevan.diary.activity.splash.Splash", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("from_notification", false));

        // The splash counts the open from the notification.
        int opens = new AppPreferences(app).getNotificationOpenCount();
        Robolectric.buildActivity(Splash.class, open).create();
        assertEquals(opens + 1, new AppPreferences(app).getNotificationOpenCount());
    }

    @Test
    public void aReminderSetOnEitherScreenFiresTheNotificationThatOpensTheApp() throws Exception {
        setOnDrawerScreen(2);
        fireAndTap("com.bratevan.diary.receiver.NotificationReceiver", 2);

        setOnFeatureScreen(5);
        fireAndTap("com.bratevan.diary.receiver.NotifyReceiver", 5);
    }

    @Test
    public void settingAReminderOnEitherScreenAsksForTheNotificationPermission() {
        for (Activity screen : new Activity[] {setOnDrawerScreen(3), setOnFeatureScreen(3)}) {
            assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        }
    }

    @Test
    public void aReminderChangedOrTurnedOffOnEitherScreenLeavesOneAlarmOrNoneAlsoAfterABoot() {
        setOnDrawerScreen(2);
        setOnFeatureScreen(7);
        assertEquals(1, alarms.getScheduledAlarms().size());
        boot();
        setOnDrawerScreen(0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        setOnFeatureScreen(7);
        boot();
        setOnFeatureScreen(0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootSetsTheAlarmAgainForTheStoredIntervalAndNoneWithoutReminder() {
        boot();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        app.getSharedPreferences("diary", Context.MODE_PRIVATE).edit().putInt("reminder_days", 4).commit();
        // Another action reaching the boot receivers sets nothing.
        for (Class<?> receiver : new Class<?>[] {BootReceiver.class, BootCompletedReceiver.class}) {
            app.sendBroadcast(new Intent("com.bratevan.diary.OTHER").setClass(app, receiver));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        long now = System.currentTimeMillis();
        boot();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(4 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= now + 4 * AlarmManager.INTERVAL_DAY);
    }
}
