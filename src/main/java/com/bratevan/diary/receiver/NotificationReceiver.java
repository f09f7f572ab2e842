package com.bratevan.diary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevan.diary.core.ColorParser;
import com.bratevan.diary.core.Logger;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("NotificationReceiver onReceive() -> ReminderHelper.createNotification()!");
        // Every broadcast received here shows a notification; the intent is not checked.
        ColorParser colorParser = new ColorParser(context);
        colorParser.showNotification();
    }

}
