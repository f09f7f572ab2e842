/*
 * Offers the choice between creating a cloud account and logging into an existing one; each button
 * opens the chosen screen and finishes this one, and the toolbar back arrow just closes it.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity2;

public class CloudInterimActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_interim);
        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText(R.string.cloud_storing);
        ((ImageView) findViewById(R.id.tb_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudInterimActivity.this.finish();
            }
        });
        findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing right after the launch takes this chooser off the stack, so leaving
                // signup or login does not come back here.
                startActivityForResult(new Intent(CloudInterimActivity.this, CloudSignupActivity.class), 0);
                finish();
            }
        });
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CloudInterimActivity.this, CloudConnectActivity.class), 0);
                finish();
            }
        });
    }
}
