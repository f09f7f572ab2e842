package d1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.AppPreferences;

/**
 * Base of the splash screen: the analytics log and the settings (the one store "diary").
 */
public abstract class TrackedActivity extends AppCompatActivity {

    protected Analytics analytics;
    protected AppPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new Analytics();
        settings = new AppPreferences(this);
    }

    /** Logs each of the events that the name joins with "|". */
    protected void logEvent(String event) {
        Analytics.logEvent(this, event);
    }

    protected void openForResult(Class<? extends Activity> activity, int requestCode) {
        startActivityForResult(new Intent(this, activity), requestCode);
    }
}
