/*
 * Builds a read-only about screen that fills text views with the app version name, the note count
 * and client info, and shows a GPA line with a crown icon only when prefs report one. The toolbar
 * home arrow leaves the screen.
 */
package com.bratevan.diary.activity.about;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bratevan.diary.R;

import base.BaseActivity;

import util.AppUtils;

public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setToolbarTitle(R.string.about);
        TextView numNotes = findViewById(R.id.num_notes);
        TextView versionInfo = findViewById(R.id.version_info);
        TextView clientInfo = findViewById(R.id.client_info);
        TextView gpaTv = findViewById(R.id.gpa);
        View gpaCrown = findViewById(R.id.crown);
        // Both views start hidden on every creation and are shown only when prefs.hasGpa()
        // holds.
        gpaTv.setVisibility(View.GONE);
        gpaCrown.setVisibility(View.GONE);
        String versionName = AppUtils.getVersionName(this);
        // These strings use literal markers ("%var1", "%1%") that are replaced here, not format arguments.
        versionInfo.setText(getString(R.string.version).replace("%var1", versionName));
        int size = getNoteCount();
        numNotes.setText(getString(R.string.number_of_notes).replace("%1%", String.valueOf(size)));
        String clientInfoVal = AppUtils.getClientInfo();
        clientInfo.setText(getString(R.string.client_info).replace("%var1", clientInfoVal));
        // When no GPA is stored, both views keep the GONE state set above, so neither the text nor
        // the crown takes space in the layout.
        if (prefs.hasGpa()) {
            gpaTv.setText(getString(R.string.gpa_id).replace("%var1", prefs.getGpa()));
            gpaTv.setVisibility(View.VISIBLE);
            gpaCrown.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every menu item is reported as handled by returning true, but only the home arrow does
        // anything: it acts as a back press.
        if (id == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }

}
