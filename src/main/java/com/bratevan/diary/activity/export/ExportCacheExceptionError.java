/*
 * Shows the cache-file error screen for an unexpected exception during export, with the "message"
 * extra as details.
 */
package com.bratevan.diary.activity.export;

import android.content.Intent;
import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class ExportCacheExceptionError extends ErrorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.export);

        Intent i = getIntent();
        setHeadline(R.string.cache_file_error);
        setMessage(R.string.an_error_occurred);
        setDetails(i.getStringExtra("message"));

        // Logged only on first creation, not when the screen is rebuilt from saved state, such as
        // after rotation.
        if(savedInstanceState==null) logEvent("export_cache_exception_error");
    }
}
