/*
 * Logs each broadcast it receives and asks Scheduler to show a notification.
 */
package com.bratevan.diary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevan.diary.util.Logger;
import com.bratevan.diary.util.Scheduler;

public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(context, "onReceve! - Notify!");
        // The intent is never read, so every delivery produces a notification.
        Scheduler.showNotification(context);
    }
}
