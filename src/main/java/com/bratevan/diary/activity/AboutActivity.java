/*
 * Builds the about screen: it sets up the toolbar with an up arrow, fills the version and client
 * text by replacing "%var1" in string resources with values from inherited helpers, and shows the
 * gpa line and crown only when isGpaEnabled() returns true.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity2;

public class AboutActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView version_info = (TextView) findViewById(R.id.version_info);
        TextView client_info = (TextView) findViewById(R.id.client_info);
        TextView gpa = (TextView) findViewById(R.id.gpa);
        View crown = findViewById(R.id.crown);

        // Both start hidden so they appear only when the check further down passes.
        gpa.setVisibility(View.GONE);
        crown.setVisibility(View.GONE);

        toolbar.setTitle(R.string.about);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        String version_name = getVersionName();
        // replace() swaps every "%var1" for the version name, so a resource like "Version %var1"
        // with "1.2" gives "Version 1.2".
        String result = getString(R.string.version).replace("%var1", version_name);
        version_info.setText(result);

        String client_information = getClientInfo();
        String client_info_result = getString(R.string.client_info).replace("%var1",client_information);
        client_info.setText(client_info_result);

        // Inside this branch the gpa text and the crown are made visible together.
        if (isGpaEnabled()) {
            String gpa_result = getString(R.string.gpa_id).replace("%var1",userInfo.getGpa());
            gpa.setText(gpa_result);
            gpa.setVisibility(View.VISIBLE);
            crown.setVisibility(View.VISIBLE);
        }
    }
    
    // Toolbar up navigation behaves like the back button
    @Override
    public boolean onSupportNavigateUp() {
        // Returning true reports that the up action was handled.
        onBackPressed();
        return true;
    }
}
