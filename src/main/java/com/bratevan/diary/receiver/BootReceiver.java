/*
 * After device boot, rebuilds the reminder schedule by calling ReminderScheduler.reset.
 */
package com.bratevan.diary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevan.diary.core.Logger;
import com.bratevan.diary.core.ReminderScheduler;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("BootCompletedReceiver: onReceive()");
        // Other actions are only logged; the match ignores case, and a null action does not match.
        if ("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent.getAction())) {
            new ReminderScheduler(context).reset();
        }
    }

}
