/*
 * Shows the target-file error when the share intent could not be built, with the exception text
 * from the "message" extra as details.
 */
package com.bratevan.diary.activity.export;

import android.content.Intent;
import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class ExportTargetGeneralError extends ErrorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.export);


        setHeadline(R.string.target_file_error);

        Intent i = getIntent();
        setMessage(R.string.an_error_occurred);
        setDetails(i.getStringExtra("message"));

        // Logged only when savedInstanceState is null, so recreation does not repeat it.
        if(savedInstanceState==null) logEvent("export_target_general_error");
    }
}
