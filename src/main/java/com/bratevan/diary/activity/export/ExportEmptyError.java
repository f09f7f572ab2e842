/*
 * Shows that the diary has no entries to export.
 */
package com.bratevan.diary.activity.export;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class ExportEmptyError extends ErrorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.export);

        setHeadline(R.string.diary_is_empty);
        setMessage(R.string.no_entries_to_export);

        // Logged only on first creation, not on recreation from saved state.
        if(savedInstanceState==null) logEvent("export_empty_error");
    }
}
