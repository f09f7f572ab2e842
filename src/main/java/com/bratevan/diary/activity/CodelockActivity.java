/*
 * A lock screen that compares typed text with the stored code lock and finishes with RESULT_OK on
 * a match. The stored code is read once in onCreate. Every text change and every editor action
 * re-checks it, so a correct code unlocks without pressing a key. "Forgot" opens
 * CodelockRecoveryActivity and waits for its result.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity;
import com.bratevan.diary.core.Logger;

public class CodelockActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);


    Logger.trace();


    setContentView(R.layout.activity_codelock);

    codeField = (EditText) findViewById(R.id.code);
    findViewById(R.id.unlock).setVisibility(View.GONE);

    // Read once per creation, so a code changed elsewhere is seen only after the activity is
    // recreated.
    storedCode = userInfo.getCodelock();

    TextView forgot = (TextView) findViewById(R.id.forgot);

    codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

        boolean ret = true;

        Logger.trace();

        // On a match, returning false lets the default editor handling run. Otherwise the action
        // is consumed and the screen stays locked.
        if(matchesCode()) {
          unlock();
          ret =false;
        }

        return ret;
      }
    });

    codeField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Checking on every change unlocks as soon as the last character arrives. For a stored
        // "1234", the fourth digit unlocks.
        if(matchesCode()) {
          unlock();
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });


    forgot.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Logger.trace();
        startActivityForResult(new Intent(CodelockActivity.this, CodelockRecoveryActivity.class), 0);

      }
    });

    findViewById(R.id.dummy).requestFocus();
  }


  private boolean matchesCode() {

    // The input is trimmed and then compared exactly, so " 1234 " matches "1234". A null stored
    // code never matches, because equals(null) is false.
    String inputCode = codeField.getText().toString().trim();

    if(inputCode.equals(storedCode)) {
      return true;
    }

    return false;

  }

  private void unlock() {

    Logger.trace();

    // RESULT_OK tells the caller the code was entered correctly.
    setResult(RESULT_OK);
    finish();
  }

  private EditText codeField;

  private String storedCode;
}
