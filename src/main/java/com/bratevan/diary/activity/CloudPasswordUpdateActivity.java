/*
 * Lets a signed-in user set a new cloud account password. The form checks the new password and its
 * confirmation on the device. If the network is available, it then starts UpdatePasswordTask,
 * which sends the stored token and the URL-encoded password to "account/update_password" off the
 * main thread. onPostExecute puts the submit view back and turns a missing reply, an encoding
 * failure, bad JSON or an empty token into an error message. A non-empty token is saved, but only
 * when a token is already stored, and then the screen closes. The task holds the activity through
 * a weak reference, so a closed screen gets no callbacks.
 */
package com.bratevan.diary.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.AppPreferences;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudPasswordUpdateActivity extends BaseActivity2 {

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);


    setContentView(R.layout.activity_cloud_password_update);



    password = (EditText) findViewById(R.id.password1);
    confirmPassword = (EditText) findViewById(R.id.password2);

    progressView = (ProgressBar) findViewById(R.id.progress_view);
    submitView = findViewById(R.id.default_view);

    // Submit checks the whole form first. validateForm uses &&, so it stops at the first field
    // that fails, and only that field shows a message.
    submitView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(validateForm()) {
          attemptUpdate();
        }
      }
    });


    TextView titleView = (TextView) findViewById(R.id.tb_title);
    titleView.setText(R.string.update_password);

    View backView = findViewById(R.id.tb_back);
    backView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });


    // Focus starts on the submit view, so neither password field begins focused.
    submitView.requestFocus();

    password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // On Next, focus moves to the confirmation only when the password passes. Returning true
        // consumes the action either way, so a failing password keeps the focus that
        // validatePassword gave it.
        if(id == EditorInfo.IME_ACTION_NEXT) {
          if(validatePassword()) {
            confirmPassword.requestFocus();
          }
        }

        return true;
      }
    });

    confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        boolean ret = true;

        // On Done, the confirmation is checked before the password, so a mismatch is reported
        // ahead of a short password. Returning false after starting the update lets the editor's
        // default Done handling run. Any other case consumes the action.
        if(id == EditorInfo.IME_ACTION_DONE) {
          if(validateConfirmation() && validatePassword()) {
            attemptUpdate();
            ret = false;
          }
        }

        return ret;
      }
    });


  }

  /**
   * Swaps the submit view for the spinner while a request runs. onPostExecute calls it with false
   * to bring the submit view back.
   */
  private void showProgress(boolean show) {

    if(show) {
      progressView.setVisibility(View.VISIBLE);
      submitView.setVisibility(View.GONE);
    }
    else {
      progressView.setVisibility(View.GONE);
      submitView.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Clears the old error, then needs at least 6 characters. For example, "" fails with mandatory
   * and "abc" fails with too_short. On failure it shows a message, marks the field and focuses it.
   */
  private boolean validatePassword() {

    boolean valid = false;
    password.setError(null);

    if(password.length() < 1) {
      showMessage(R.string.mandatory);
      password.setError(getString(R.string.mandatory));
      password.requestFocus();
    }
    else if(password.length() < 6) {
      showMessage(R.string.too_short);
      password.setError(getString(R.string.too_short));
      password.requestFocus();
    }
    else {
      valid = true;
    }

    return valid;
  }

  /**
   * Compares the exact strings with no trimming, so "secret1 " does not match "secret1". On a
   * mismatch the cursor moves to the end of the confirmation text.
   */
  private boolean validateConfirmation() {

    boolean valid = false;
    confirmPassword.setError(null);

    if(confirmPassword.length() < 1) {
      showMessage(R.string.mandatory);
      confirmPassword.setError(getString(R.string.mandatory));
      confirmPassword.requestFocus();
    }
    else if(!confirmPassword.getText().toString().equals(password.getText().toString())) {
      showMessage(R.string.must_match_new_password);
      confirmPassword.setError(getString(R.string.must_match_new_password));
      confirmPassword.setSelection(confirmPassword.getText().length());
      confirmPassword.requestFocus();
    }
    else {
      valid = true;
    }

    return valid;
  }

  private boolean validateForm() {

    return validatePassword() && validateConfirmation();

  }

  /**
   * The password text is read now and handed to the task. Without a network, only the
   * no-connection notice appears and the form stays as it is.
   */
  private void attemptUpdate() {

    if(isNetworkAvailable()) {

      showProgress(true);
      hideKeyboard(confirmPassword);

      UpdatePasswordTask task = new UpdatePasswordTask(this, password.getText().toString());
      task.execute();
    }
    else {
      showNoConnection();
    }

  }

  /**
   * Static, and holds the activity only weakly, so a running request does not keep a closed screen
   * alive. Its result is the server reply, null, or the marker "EncodingError".
   */
  private static class UpdatePasswordTask extends AsyncTask<Void, Integer, String> {

    private final WeakReference<CloudPasswordUpdateActivity> activityRef;

    private final String newPassword;

    UpdatePasswordTask(CloudPasswordUpdateActivity activity, String np) {

      activityRef = new WeakReference<CloudPasswordUpdateActivity>(activity);

      newPassword = np;
    }

    @Override
    protected String doInBackground(Void... params) {


      // If the activity is already gone, it returns null. onPostExecute then also stops at its own
      // null check.
      Context context = activityRef.get();
      if(context == null) {
        return null;
      }

      AppPreferences pref = new AppPreferences(context);


      HashMap<String, String> args = new HashMap<String, String>();

      try {
        args.put("token", pref.getToken());
        // Only the password is URL-encoded; the token is sent as stored. If "UTF-8" encoding
        // throws, the code falls through to the "EncodingError" marker.
        args.put("np", URLEncoder.encode(newPassword, "UTF-8") );

        return Analytics.request(context, "account/update_password", args);
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      return "EncodingError";

    }

    @Override
    protected void onPostExecute(String s) {

      CloudPasswordUpdateActivity activity = activityRef.get();
      if(activity == null) {
        return;
      }

      // The response carries the session token, so its content is not logged
      Logger.log("Response received");
      activity.showProgress(false);

      // A null result means no reply was obtained, either because the activity was gone or because
      // the request returned nothing.
      if(s == null) {
        activity.showMessage(R.string.could_not_connect_to_server);
      }
      else if("EncodingError".equals(s)) {
        activity.showMessage(R.string.an_error_occurred);
      }
      else {
        try {
          JSONObject json = new JSONObject(s);
          // getString throws JSONException when "token" is missing. That lands in the catch below
          // and shows unexpected_server_response.
          String token = json.getString("token");


          if(token.length() == 0) {
            Logger.log("Update password failed. Invalid token returned");
            activity.showMessage(R.string.an_error_occurred);
          }
          else {
            AppPreferences prefs = new AppPreferences(activity);
            // The new token replaces the saved one only if a token is already stored. The success
            // message and finish happen in both cases.
            if(prefs.hasToken()) {
              prefs.setToken(token);
            }
            activity.showMessage(R.string.password_updated);
            activity.finish();
          }

        } catch (JSONException e) {
          Logger.log("Update password failed, invalid json : " + e.getMessage());
          activity.showMessage(R.string.unexpected_server_response);
        }
      }

    }

  }

  private EditText password;
  private EditText confirmPassword;

  private ProgressBar progressView;
  private View submitView;

}
