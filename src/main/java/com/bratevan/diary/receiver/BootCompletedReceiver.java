/*
 * Logs every broadcast it receives and, once the device has finished booting, sets up the app's
 * schedule again through Scheduler.
 */
package com.bratevan.diary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevan.diary.util.Logger;
import com.bratevan.diary.util.Scheduler;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(context, "BootCompletedReceiver: onReceive()");

        // The action is compared without regard to case; any other action is only logged.
        if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED"))
            Scheduler.schedule(context);
    }
}
