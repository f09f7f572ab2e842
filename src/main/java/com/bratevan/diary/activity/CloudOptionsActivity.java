/*
 * Shows the connected account's email and a wifi-only checkbox, and opens the disconnect, backup,
 * password update and terminate screens. All four are started with request code 0, and any of them
 * that returns RESULT_OK makes this screen finish, which is how CloudDisconnectActivity closes it
 * after a disconnect.
 */
package com.bratevan.diary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity2;

public class CloudOptionsActivity extends BaseActivity2 {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result and request code must match; a child left with back, or finished without a
        // result, leaves this screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_options);

        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText(R.string.cloud_account);
        findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudOptionsActivity.this.finish();
            }
        });

        ((TextView) findViewById(R.id.email)).setText(userInfo.getEmail());

        CheckBox checkBox = (CheckBox) findViewById(R.id.wifi_only);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change of the checkbox is written straight to userInfo.
                userInfo.setWifiOnly(isChecked);
            }
        });

        findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CloudOptionsActivity.this.getApplicationContext(), CloudDisconnectActivity.class), 0);
            }
        });

        findViewById(R.id.backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CloudOptionsActivity.this, CloudBackupActivity.class), 0);
            }
        });

        findViewById(R.id.password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CloudOptionsActivity.this, CloudPasswordUpdateActivity.class), 0);
            }
        });

        findViewById(R.id.terminate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CloudOptionsActivity.this, CloudTerminateActivity.class), 0);
            }
        });

        // Set only on first creation and after the listener is attached, so a stored value that
        // differs from the layout default is also written back through setWifiOnly; on recreation
        // the checkbox keeps its restored state.
        if (savedInstanceState == null) {
            checkBox.setChecked(userInfo.isWifiOnly());
        }
    }
}
