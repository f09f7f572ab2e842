/*
 * Deletes the user's cloud account once a confirmation checkbox is ticked. attemptTerminate checks
 * the box and the network, replaces the submit view with a progress view and runs
 * DeleteAccountTask, which sends the stored token to "account/delete". If the reply is exactly
 * "Account deleted", the background step also clears local entries, pending items and sync state
 * from DiaryDatabase. onPostExecute then clears the stored account and session, sets RESULT_OK and
 * finishes. Any other reply shows an error and leaves the screen open.
 */
package com.bratevan.diary.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.AppPreferences;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.Logger;
import com.bratevan.diary.database.DiaryDatabase;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CloudTerminateActivity extends BaseActivity2 {

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_cloud_terminate);


    progressView = findViewById(R.id.progress_view);
    submitView = findViewById(R.id.default_view);

    confirmCheckbox = (CheckBox) findViewById(R.id.confirm);

    TextView titleView = (TextView) findViewById(R.id.tb_title);

    View backView = findViewById(R.id.tb_back);
    backView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    titleView.setText(R.string.delete_account);

    submitView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        attemptTerminate();
      }
    });
  }

  /**
   * Static, and holds the activity only through a WeakReference, so the request does not keep a
   * closed screen alive.
   */
  private static class DeleteAccountTask extends AsyncTask<Void, Integer, String> {

    private final WeakReference<CloudTerminateActivity> activityRef;


    DeleteAccountTask(CloudTerminateActivity activity) {

      activityRef = new WeakReference<CloudTerminateActivity>(activity);

    }

    @Override
    protected String doInBackground(Void... params) {

      Context context = activityRef.get();
      if(context == null) {
        return null;
      }

      AppPreferences pref = new AppPreferences(context);


      HashMap<String, String> args = new HashMap<String, String>();

      args.put("token", pref.getToken());

      String ret = Analytics.request(context, "account/delete", args);

      // The local wipe runs here, on the background thread, and only on an exact, case-sensitive
      // match. It therefore still happens if the activity is gone when the reply arrives. The
      // account and session clearing in onPostExecute does not run in that case.
      if("Account deleted".equals(ret)) {
        DiaryDatabase db = DiaryDatabase.getInstance(context);
        db.clearEntries();
        db.clearPending();
        db.clearSyncState();
      }

      return ret;
    }

    @Override
    protected void onPostExecute(String s) {

      CloudTerminateActivity activity = activityRef.get();
      if(activity == null) {
        return;
      }
      Logger.log("Response : " + s);
      activity.progressView.setVisibility(View.GONE);
      activity.submitView.setVisibility(View.VISIBLE);

      if(s == null) {
        activity.showMessage(R.string.could_not_connect_to_server);
      }
      else if("EncodingError".equals(s)) {
        activity.showMessage(R.string.an_error_occurred);
      }
      else {

        // Only "Account deleted" succeeds. "Database error" and any other text both show
        // an_error_occurred.
        switch(s) {
          case "Account deleted" : {

            activity.userInfo.clearAccount();
            activity.userInfo.clearSession();

            // RESULT_OK tells the calling screen that the account was deleted.
            activity.setResult(RESULT_OK);
            activity.finish();
          } break;
          case "Database error" : {
            activity.showMessage(R.string.an_error_occurred);
          } break;
          default : {
            activity.showMessage(R.string.an_error_occurred);
          }
        }
      }

    }
  }

  private void attemptTerminate() {

    // If the box is unchecked, the error goes on the checkbox and nothing is sent.
    if(confirmCheckbox.isChecked() != true) {
      confirmCheckbox.setError(getString(R.string.mandatory));
      showMessage(R.string.mandatory);
      confirmCheckbox.requestFocus();
    }
    else if(!isNetworkAvailable()) {
      showNoConnection();
    }
    else {
      showProgress();
      DeleteAccountTask task = new DeleteAccountTask(this);
      task.execute();
    }


  }

  /**
   * Only hides the submit view. onPostExecute shows it again.
   */
  private void showProgress() {
    progressView.setVisibility(View.VISIBLE);
    submitView.setVisibility(View.GONE);
  }

  private CheckBox confirmCheckbox;
  private View progressView;
  private View submitView;
}
