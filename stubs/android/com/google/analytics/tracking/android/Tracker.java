/*
 * Plain stand-in for the Google Analytics v2 Tracker (the library is not to be had here).
 * It records nothing outside the app: events only go to the log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d("EasyTracker", "event " + category + " / " + action + " / " + label + " / " + value);
    }
}
