/*
 * Asks the user to confirm disconnecting from the cloud account; yes runs DisconnectTask, no just
 * closes the screen. The task clears remote ids, pending entries and sync state in DiaryDatabase
 * on a background thread, then on the main thread removes the stored token and email, opens
 * CloudDisconnectSuccessActivity and finishes with RESULT_OK.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.AppPreferences;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.Logger;
import com.bratevan.diary.database.DiaryDatabase;

import java.lang.ref.WeakReference;

public class CloudDisconnectActivity extends BaseActivity2 {

    private static class DisconnectTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<CloudDisconnectActivity> activityRef;

        private DisconnectTask(CloudDisconnectActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... arg) {
            CloudDisconnectActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            // The three clears run in doInBackground, off the main thread; the returned value is
            // always null and onPostExecute ignores it.
            DiaryDatabase diaryDatabase = DiaryDatabase.getInstance(activity);
            diaryDatabase.clearRemoteIds();
            diaryDatabase.clearPending();
            diaryDatabase.clearSyncState();
            return null;
        }

        @Override
        protected void onPostExecute(String resp) {
            CloudDisconnectActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The token and email are removed only after the database work has finished, because
            // onPostExecute runs after doInBackground returns.
            AppPreferences appPreferences = new AppPreferences(activity);
            Logger.log("ClearRidsFromDBTask done!");
            appPreferences.clearToken();
            appPreferences.clearEmail();
            appPreferences.save();

            // The success screen is started before this activity finishes, so it takes its place
            // on top.
            activity.startActivityForResult(new Intent(activity, CloudDisconnectSuccessActivity.class), 0);
            // CloudOptionsActivity finishes itself when it gets RESULT_OK.
            activity.setResult(RESULT_OK);
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_disconnect);

        ImageView back = (ImageView) findViewById(R.id.tb_back);
        // The toolbar back arrow is hidden, leaving yes and no as the on-screen choices.
        back.setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText(R.string.disconnect);

        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DisconnectTask(CloudDisconnectActivity.this).execute();
            }
        });

        findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without a result leaves CloudOptionsActivity open, since it closes
                // only on RESULT_OK.
                CloudDisconnectActivity.this.finish();
            }
        });
    }
}
