/*
 * Warns that emoji may not display on this device; on first creation it records in prefs that the
 * warning was shown, so the note editor stops launching it, and logs the event.
 */
package com.bratevan.diary.activity.note;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.WarningActivity;

public class EmojiSupportWarning extends WarningActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.emoji);
        setMessage(R.string.this_device_may_not_support_emoji);

        if (savedInstanceState == null){
            prefs.setEmojiWarningShown();
            logEvent("emoji_support_warning");
        }

    }
}
