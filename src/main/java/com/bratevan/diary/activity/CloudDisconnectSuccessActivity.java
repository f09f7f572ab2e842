/*
 * Confirms that the cloud account was disconnected; the toolbar back arrow is hidden and the ok
 * button closes the screen.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity2;

public class CloudDisconnectSuccessActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_disconnect_success);

        // Hiding the back arrow leaves ok as the only on-screen way out.
        ImageView back = (ImageView) findViewById(R.id.tb_back);
        back.setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText(R.string.cloud_disconnected);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudDisconnectSuccessActivity.this.finish();
            }
        });
    }
}
