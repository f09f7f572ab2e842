/*
 * Collects a feedback text from the user and posts it to the server on a background task.
 * sendFeedback validates the text, checks the network, swaps the form for a progress view and
 * starts SendFeedbackTask, which builds the request parameters and posts them. onPostExecute maps
 * the reply to an error display or to the FeedbackDone screen, then shows the form again. Leaving
 * with back asks before discarding non-empty text, and the return from FeedbackDone closes this
 * activity with RESULT_OK.
 */
package com.bratevan.diary.activity.feedback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevan.diary.R;

import base.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import account.UserProfile;

import util.AppLog;
import util.AppUtils;

public class Feedback extends BaseActivity {
    private View formView;
    private EditText feedbackInput;
    private View progressView;

    /**
     * Runs the request off the main thread. It holds the activity only weakly, so a destroyed
     * activity can be collected while the request is running.
     */
    private static class SendFeedbackTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<Feedback> activityRef;
        private final String text;

        SendFeedbackTask(Feedback c, String text){
            this.activityRef = new WeakReference<>(c);
            this.text = text;
        }


        @Override
        protected String doInBackground(Void... voids) {
            // Waits one second on the background thread before the activity is looked up.
            AppUtils.sleep(1000);
            final Feedback activity = activityRef.get();
            // The activity is gone, so there is nothing to build the request from and null is
            // returned.
            if(activity==null) return null;
            HashMap<String, String> params = new HashMap<>();
            String result; String gpa; String email;
            try {
                UserProfile up = new UserProfile(activity);
                gpa = up.getPlayAccount();
                email = up.getEmail();
                // A missing email or Play account is sent as an empty string rather than left out.
                if(email==null) email = "";
                if(gpa==null) gpa = "";

                // Only the feedback text is URL-encoded; the other values go into the map as they
                // are.
                params.put("text", URLEncoder.encode(this.text, "UTF-8"));
                params.put("gpa", gpa);
                params.put("app_ver", AppUtils.getVersionName(activity));
                params.put("install_id", AppUtils.getInstallId());
                params.put("sdk_ver", Build.VERSION.SDK_INT+"");
                params.put("rmail", email);
                params.put("lang", Locale.getDefault().getLanguage());
                params.put("token",up.getToken());

                result = activity.postRequest("api52/feedback/create", params);

            } catch (UnsupportedEncodingException ex) {
                AppLog.log("UnsupportedEncodingException: "+ex);
                // onPostExecute maps this string to showEncodingError.
                return "encoding_error";
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            AppLog.log("Response : "+result);

            Feedback activity = activityRef.get();
            if(activity==null){
                AppLog.log("act is null");
            } else if(result==null) {
                activity.showServerError(true);
            } else if(result.contains("maintenance")) {
                activity.showMaintenanceError(true);
            } else if("encoding_error".equals(result)) {
                activity.showEncodingError(true);
            } else if("database_error".equals(result)) {
                activity.showDatabaseError();
            } else if("success".equals(result)) {
                activity.startForResult(FeedbackDone.class, 49);
                activity.analytics.logEvent("feedback_sent", new Bundle());
            } else {
                activity.showError(true, "unknown_error");
            }

            // The form comes back after every reply, including success, where FeedbackDone is
            // started on top of it.
            if(activity!=null) {
                activity.formView.setVisibility(View.VISIBLE);// Show the form
                activity.progressView.setVisibility(View.GONE);// Hide the progress bar
            }
        }
    }

    private void confirmDiscard(){
        // Whitespace-only text counts as empty, so the activity closes without asking.
        String text = this.feedbackInput.getText().toString().trim();
        if(text.length()>0) showDiscardDialog();
        else finish();
    }

    private void onSendClicked(View v){
        sendFeedback();
    }

    /**
     * When the text is empty, returning true consumes the editor action. A valid text is sent, and
     * returning false lets the default action run.
     */
    private boolean onEditorAction(TextView v, int id, KeyEvent event) {
        AppLog.trace();
        if (!validateInput()) return true;
        sendFeedback();
        return false;
    }

    /**
     * "Yes" in the dialog sends the text; "No" closes without sending.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which){
        sendFeedback();
    }
    private void onSaveDeclined(DialogInterface dialog, int which){
        finish();
    }

    /**
     * The background task gets the untrimmed text, although validation trims it.
     */
    private void sendFeedback(){
        if(!validateInput()) return;
        // Internet check
        if(!AppUtils.isOnline(this)){
            this.showOfflineError(true);
        } else {
            hideKeyboard(feedbackInput);
            // Hide the form and show the progress bar:
            progressView.setVisibility(View.VISIBLE);
            formView.setVisibility(View.GONE);
            // Send request
            SendFeedbackTask sft = new SendFeedbackTask(this, feedbackInput.getText().toString());
            sft.execute();
        }
    }

    private void showDiscardDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(Feedback.this);
        builder.setMessage(R.string.save_changes_q);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes, this::onSaveConfirmed);
        builder.setNegativeButton(R.string.no, this::onSaveDeclined);
        // Stored in the inherited dialog field so onDestroy can dismiss it.
        dialog = builder.show();
    }
    private boolean validateInput(){
        String text = feedbackInput.getText().toString().trim();
        if(text.length()<1){
            showToast(R.string.mandatory);
            feedbackInput.setError(getString(R.string.mandatory));
            feedbackInput.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp(){
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 49 is the request code used for FeedbackDone. Whatever that screen returns, this one
        // reports RESULT_OK and closes.
        if(  requestCode==49 ){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks before discarding, while the up arrow and the home menu item call
        // super.onBackPressed and skip that question.
        confirmDiscard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        setToolbarTitle(R.string.feedback);

        formView = findViewById(R.id.form);
        feedbackInput = findViewById(R.id.feedback);
        Button bt = (Button)findViewById(R.id.button);
        progressView = findViewById(R.id.progress);

        int fontSize = prefs.getTextSize();
        feedbackInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);// Set font-size here
        applyFont(feedbackInput);
        progressView.setVisibility(View.GONE);

        InputFilter[] filters = new InputFilter[1];
        // Input longer than max_length_body_text is cut off while typing.
        filters[0] = new InputFilter.LengthFilter(this.getResources().getInteger(R.integer.max_length_body_text));
        feedbackInput.setFilters(filters);

        bt.setVisibility(View.VISIBLE);
        bt.setOnClickListener(this::onSendClicked);
        feedbackInput.setOnEditorActionListener(this::onEditorAction);

        // "Hidden" dummy control, in order to put focus on something
        View dummy = findViewById(R.id.dummy);
        // Giving focus to the dummy view keeps the input field from taking focus when the screen
        // opens.
        dummy.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing an open dialog here keeps its window from staying attached to the destroyed
        // activity. Any exception from dismiss is ignored.
        if(dialog!=null){
            try {
                dialog.dismiss();
            } catch (Exception e) {}
            dialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home: super.onBackPressed(); break;
        }
        // Every menu item returns true, handled or not.
        return true;
    }

}
