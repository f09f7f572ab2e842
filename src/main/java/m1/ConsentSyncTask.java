package m1;

import android.content.Context;
import android.os.AsyncTask;

import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.AppPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Sends the ad consent state to the server: the consent ("1", "0" or empty), the EEA status,
 * whether the EEA lookup was made and whether the app was opened from a notification.
 */
public class ConsentSyncTask extends AsyncTask<Void, Void, String> {

    private final WeakReference<Context> contextRef;
    private final boolean fromNotification;
    private final boolean eeaRequested;

    public ConsentSyncTask(Context context, boolean fromNotification, boolean eeaRequested) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.fromNotification = fromNotification;
        this.eeaRequested = eeaRequested;
    }

    @Override
    protected String doInBackground(Void... args) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        AppPreferences settings = new AppPreferences(context);
        HashMap<String, String> params = new HashMap<>();
        params.put("consent", settings.getConsentStatus() == null ? "" : settings.getConsentStatus());
        params.put("eea", settings.getEeaStatus() ? "1" : "0");
        params.put("eea_requested", eeaRequested ? "1" : "0");
        params.put("from_notification", fromNotification ? "1" : "0");
        return Analytics.request(context, "api52/consent", params);
    }
}
