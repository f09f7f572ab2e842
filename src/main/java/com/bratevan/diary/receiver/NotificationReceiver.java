/*
 * On every broadcast it receives, logs the call and shows a notification through Scheduler,
 * without reading the intent's action or extras.
 */
package com.bratevan.diary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevan.diary.core.Logger;
import com.bratevan.diary.util.Scheduler;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("NotificationReceiver onReceive() -> ReminderHelper.createNotification()!");
        Scheduler.showNotification(context);
    }

}
