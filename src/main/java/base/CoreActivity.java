/*
 * Creates the Prefs store and the EventLog in onCreate and gives subclasses small helpers built on
 * them. Both fields stay null until super.onCreate has run, so a subclass must call it before
 * logEvent or prepareInput.
 */
package base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import util.AppUtils;

/**
 * The root of the newer screens: the preferences store, the analytics log and starting screens.
 */
public abstract class CoreActivity extends AppCompatActivity {

    protected Prefs prefs;
    protected EventLog analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        analytics = new EventLog();
    }

    protected void logEvent(String event) {
        // Every event goes out with an empty Bundle, so EventLog logs only the event's name.
        analytics.logEvent(event, new Bundle());
    }

    protected void startForResult(Class<?> activity, int requestCode) {
        startActivityForResult(new Intent(this, activity), requestCode);
    }

    protected void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /** An input in the user's font. */
    protected void prepareInput(EditText input) {
        input.setTypeface(AppUtils.getTypeface(this, prefs.getTextFont()));
    }
}
