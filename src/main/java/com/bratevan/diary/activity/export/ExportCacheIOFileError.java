/*
 * Shows the cache-file error screen when the export file could not be written; it reads no extras.
 */
package com.bratevan.diary.activity.export;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class ExportCacheIOFileError extends ErrorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.export);

        setHeadline(R.string.cache_file_error);
        setMessage(R.string.could_not_create_cache_file);

        // savedInstanceState is null only on first creation, so a recreated screen does not log
        // the event again.
        if(savedInstanceState==null) logEvent("export_cache_io_file_error");
    }
}
