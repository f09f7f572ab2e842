/*
 * Shows the target-file error screen with details from the "message" extra; a missing extra passes
 * null to setDetails.
 */
package com.bratevan.diary.activity.export;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class ExportTargetIOError extends ErrorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.export);
        setHeadline(R.string.target_file_error);
        setMessage(R.string.an_error_occurred);
        setDetails(getIntent().getStringExtra("message"));

        // Logged on first creation only, not after recreation.
        if(savedInstanceState==null) logEvent("export_target_io_error");
    }
}
