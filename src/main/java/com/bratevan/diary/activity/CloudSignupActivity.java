/*
 * Creates a cloud account from an email, a password, its confirmation and a terms checkbox. Submit
 * runs validateForm, which checks the fields in order and stops at the first failure.
 * attemptSignup then starts SignupTask, which posts the email, the URL-encoded password, the
 * device locale, the install id and the user's theme, text and notification settings to
 * "account/create". The server answers either with a known plain-text error, which becomes a field
 * error or a message, or with JSON. A non-empty "token" in that JSON is saved together with the
 * email before the screen closes. The task holds the activity weakly and drops its result if the
 * activity is gone.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSignupActivity extends BaseActivity2 {

  /**
   * The checks run in order: empty, fewer than 6 characters, then isWeakPassword. The first
   * failure sets the error and focus. For example, a 4-character password gets too_short, and the
   * strength check never runs.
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
    else if(isWeakPassword(password.getText().toString())) {
      showMessage(R.string.too_weak);
      password.setError(getString(R.string.too_weak));
      password.requestFocus();
    }
    else {
      valid = true;
    }

    return valid;
  }

  /**
   * The confirmation must equal the password as typed, which is the text that gets sent.
   */
  private boolean validateConfirmation() {

    boolean valid = false;

    if(confirmPassword.length() < 1) {
      showMessage(R.string.mandatory);
      confirmPassword.setError(getString(R.string.mandatory));
      confirmPassword.requestFocus();
    }
    else if(!confirmPassword.getText().toString().equals(password.getText().toString())) {
      showMessage(R.string.does_not_match);
      confirmPassword.setError(getString(R.string.does_not_match));
      confirmPassword.requestFocus();
    }
    else {
      valid = true;
    }

    return valid;
  }

  /**
   * The checkbox must be ticked. The error goes on the checkbox itself, with no focus request.
   */
  private boolean validateTerms() {

    termsCheckbox.setError(null);
    boolean ret = false;

    if(!termsCheckbox.isChecked()) {
      showMessage(R.string.mandatory);
      termsCheckbox.setError(getString(R.string.mandatory));
    }
    else {
      ret = true;
    }

    return ret;
  }

  /**
   * The order is email, password, confirmation, terms. Because && stops early, only the first
   * failing field shows its message.
   */
  private boolean validateForm() {

    return validateEmail() && validatePassword() && validateConfirmation() && validateTerms();
  }

  /**
   * Email and password are read at this moment and copied into the task. The keyboard is hidden
   * from the password field.
   */
  private void attemptSignup() {
    if(isNetworkAvailable()) {
      showProgress(true);
      hideKeyboard(password);

      SignupTask task = new SignupTask(this, email.getText().toString(), password.getText().toString());
      task.execute();
    }
    else {
      showNoConnection();
    }
  }

  /**
   * The show* helpers below handle rejections from the server during onPostExecute. They mark the
   * field and focus it but show no toast message.
   */
  private void showInvalidEmail() {
    email.setError(getString(R.string.invalid_email));
    email.setSelection(email.getText().length());
    email.requestFocus();
  }

  private void showShortPassword() {
    password.setError(getString(R.string.too_short));
    password.setSelection(password.getText().length());
    password.requestFocus();
  }

  private void showWeakPassword() {
    password.setError(getString(R.string.too_weak));
    password.setSelection(password.getText().length());
    password.requestFocus();
  }

  /**
   * Unlike the other helpers, this one does not move the cursor to the end of the email.
   */
  private void showEmailTaken() {
    email.setError(getString(R.string.email_already_registered));
    email.requestFocus();
  }

  /**
   * Static, and holds the activity through a WeakReference so the request does not keep a closed
   * screen alive. The email and password are the values captured when the task was created.
   */
  private static class SignupTask extends AsyncTask<Void, Integer, String> {

    private final WeakReference<CloudSignupActivity> activityRef;
    private final String email;
    private final String password;

    SignupTask(CloudSignupActivity activity, String mail, String pass) {
      activityRef = new WeakReference<CloudSignupActivity>(activity);
      email = mail;
      password = pass;
    }

    @Override
    protected String doInBackground(Void... params) {

      // The activity is needed here for its app version, install id and userInfo. If it is already
      // gone, the task returns null.
      CloudSignupActivity activity = activityRef.get();
      if(activity == null) {
        return null;
      }

      try {

        HashMap<String, String> args = new HashMap<String, String>();

        args.put("version", "" + activity.getAppVersion() );
        args.put("email", email);
        // Only the password is URL-encoded. The email and all other values are sent as they are.
        args.put("password", URLEncoder.encode(password, "UTF-8"));
        // Country and language come from the device's default locale at request time, for example
        // "US" and "en".
        args.put("country", java.util.Locale.getDefault().getCountry());
        args.put("language", Locale.getDefault().getLanguage());
        args.put("install_id", activity.getInstallId());

        // The user's theme, text size, text colour and notification setting are sent with the new
        // account. Numbers become strings by joining them to "".
        args.put("theme", activity.userInfo.getThemeName());
        args.put("textsize", "" + activity.userInfo.getTextSize());
        args.put("textcolor", "" + activity.userInfo.getTextColor());
        args.put("notification", "" + activity.userInfo.getNotificationSetting());

        return Analytics.request(activity, "account/create", args);

      } catch (UnsupportedEncodingException e) {

      }

      // This is reached only when UTF-8 encoding throws. onPostExecute then shows a general error.
      return "EncodingError";
    }

    @Override
    protected void onPostExecute(String s) {

      CloudSignupActivity activity = activityRef.get();
      if(activity == null) {
        return;
      }

      activity.showProgress(false);
      if(s == null) {
        activity.showMessage(R.string.could_not_connect_to_server);
      }
      else if("EncodingError".equals(s)) {
        activity.showMessage(R.string.an_error_occurred);
      }
      else if("Invalid email".equalsIgnoreCase(s)) {
        activity.showInvalidEmail();
      }
      else if("Password too short".equalsIgnoreCase(s)) {
        activity.showShortPassword();
      }
      else if("Password too weak".equalsIgnoreCase(s)) {
        activity.showWeakPassword();
      }
      else if("Email already registered".equalsIgnoreCase(s)) {
        activity.showEmailTaken();
      }
      else if("Database error".equalsIgnoreCase(s)) {
        activity.showMessage(R.string.an_error_occurred);
      }
      else {
        try {
          JSONObject json = new JSONObject(s);
          String token = json.getString("token");

          if(token.length() == 0) {
            activity.showMessage(R.string.an_error_occurred);
          }
          else {
            // On success, a "sign_up" event is logged with an empty bundle. The token and the
            // email that was sent are saved, not the current field text, and the screen closes.
            activity.analytics.logEvent("sign_up", new Bundle());
            AppPreferences prefs = new AppPreferences(activity);
            prefs.setToken(token);
            prefs.setEmail(email);
            activity.finish();
          }
        } catch (JSONException e) {
          Logger.log("Signup failed, invalid json : " + e.getMessage());
          // A reply that is not valid JSON, or has no "token", is shown as a network problem.
          activity.showMessage(R.string.network_problems);
        }
      }
    }

  }

  /**
   * Hides the submit button while a request runs. onPostExecute calls it with false to bring the
   * button back.
   */
  private void showProgress(boolean show) {

    if (show) {
      progressView.setVisibility(View.VISIBLE);
      submitButton.setVisibility(View.GONE);
    }
    else {
      progressView.setVisibility(View.GONE);
      submitButton.setVisibility(View.VISIBLE);
    }

  }

  private boolean validateEmail() {

    boolean valid = false;
    email.setError(null);

    if(email.length() < 1) {
      showMessage(R.string.mandatory);
      email.setError(getString(R.string.mandatory));
      email.requestFocus();
    }
    else if(!Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches() || email.getText().length() < 6) {
      showMessage(R.string.invalid_email);
      email.setError(getString(R.string.invalid_email));
      email.setSelection(email.getText().length());
      email.requestFocus();
    }
    else {
      valid = true;
    }

    return valid;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_cloud_signup);


    View backView = findViewById(R.id.tb_back);
    backView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    TextView titleView = (TextView) findViewById(R.id.tb_title);
    titleView.setText(R.string.new_account);


    email = (AutoCompleteTextView) findViewById(R.id.email);
    email.clearFocus();
    // The email text colour is forced to black here.
    email.setTextColor(getResources().getColor(android.R.color.black));

    password = (EditText) findViewById(R.id.password);
    password.setTypeface(Typeface.DEFAULT);

    confirmPassword = (EditText) findViewById(R.id.password2);
    confirmPassword.setTypeface(Typeface.DEFAULT);

    termsCheckbox = (CheckBox) findViewById(R.id.tos);
    TextView tosLabel = (TextView) findViewById(R.id.check_label);

    // Tapping the label toggles the checkbox, so the whole label acts as a tap target.
    tosLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        termsCheckbox.toggle();
      }
    });

    TextView readTos = (TextView) findViewById(R.id.read_tos);
    readTos.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The terms screen opens only when a network is available, with request code 0.
        if(isNetworkAvailable()) {
          startActivityForResult(new Intent(getApplicationContext(), TermsActivity.class), 0);
        }
        else {
          showNoConnection();
        }
      }
    });

    // The stored email is filled in only on a fresh start, so a recreated screen keeps what the
    // user typed.
    if((savedInstanceState == null) && userInfo.hasEmail()) {
      email.setText(userInfo.getEmail());
    }

    email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {

        // On Next, focus moves forward only if the email passes. The action is consumed either
        // way.
        if(id == EditorInfo.IME_ACTION_NEXT) {
          if(validateEmail()) {
            password.requestFocus();
          }
        }

        return true;
      }
    });

    password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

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

        // Done on the confirmation only hides the keyboard after a match. Signing up still needs
        // the submit button, which runs the full check.
        if(id == EditorInfo.IME_ACTION_DONE) {
          if(validateConfirmation()) {
            hideKeyboard(confirmPassword);
            ret = false;
          }
        }

        return ret;
      }
    });

    submitButton = (Button) findViewById(R.id.default_view);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        if(validateForm()) {
          attemptSignup();
        }
      }
    });

    progressView = (ProgressBar) findViewById(R.id.progress_view);

    // Focus goes to the dummy view, so none of the input fields starts out focused.
    View dummy = findViewById(R.id.dummy);
    dummy.requestFocus();
  }

  private AutoCompleteTextView email;
  private EditText password;
  private EditText confirmPassword;
  private CheckBox termsCheckbox;

  private ProgressBar progressView;
  private Button submitButton;

}
