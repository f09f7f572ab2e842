/*
 * Shows that no installed app can receive the export, with a hint about installing an email client
 * as details.
 */
package com.bratevan.diary.activity.export;

import android.os.Bundle;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class ExportNoTargetError extends ErrorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.export);

        setHeadline(R.string.no_target_app);
        setMessage(R.string.this_device_have_no_client);
        setDetails(R.string.try_install_an_email_client);

        // Logged only on first creation; a screen rebuilt from saved state skips it.
        if(savedInstanceState==null) logEvent("export_no_target_error");
    }
}
