/*
 * Shows a confirmation screen whose instructions include the stored code-lock email. The back
 * arrow is hidden, and the OK button just closes the screen.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity2;

public class CodelockActivatedActivity extends BaseActivity2 {


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_codelock_activated);

    // The back arrow is hidden, so the OK button is the on-screen way out.
    findViewById(R.id.tb_back).setVisibility(View.GONE);
    TextView title = (TextView) findViewById(R.id.tb_title);
    title.setText(R.string.codelock_activated);

    TextView instructions = (TextView) findViewById(R.id.instructions);
    // Every "%var1" in the text is replaced literally with the stored recovery email.
    String instructionsTxt = getString(R.string.codelock_updated).replace("%var1", userInfo.getCodelockEmail());
    instructions.setText(instructionsTxt);


    Button ok = (Button) findViewById(R.id.ok);
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }
}
