package base;

import android.os.Bundle;
import android.util.Log;

/** Where the screens' analytics events go: the app's log. */
public class EventLog {

    static final String TAG = "Event";

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, params == null || params.isEmpty() ? name : name + " " + params);
    }
}
