package com.bratevan.diary.core;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bratevan.diary.R;

import util.AppUtils;

/**
 * Base of the code lock's own screens (the lock and its recovery). Unlike BaseActivity2 it never
 * asks for the lock itself.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected AppPreferences prefs;
    protected AppPreferences userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPreferences(this);
        userInfo = prefs;
    }

    /** These screens have no action bar: the header (tb_back, tb_title) of a layout shared with
     *  another family, gone there, shows. */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View header = findViewById(R.id.header);
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }
    }

    protected void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    protected boolean isNetworkAvailable() {
        return AppUtils.isOnline(this);
    }

    protected void showNetworkError() {
        showMessage(R.string.no_internet_connection);
    }
}
