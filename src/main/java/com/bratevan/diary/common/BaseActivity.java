package com.bratevan.diary.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bratevan.diary.R;

import util.AppUtils;

/**
 * Base of the older form screen: it sets the layout, swaps the send view for the progress view
 * while its task runs, and closes through exit().
 */
public abstract class BaseActivity extends Activity {

    protected AsyncTask<?, ?, ?> task;

    protected void onCreate(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
    }

    protected abstract void exit();

    public boolean isNetworkAvailable() {
        return AppUtils.isOnline(this);
    }

    public void showNetworkError() {
        Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
    }

    public void showProgress(boolean show) {
        findViewById(R.id.progress_view).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.default_view).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public void hideKeyboard(View view) {
        AppUtils.hideKeyboard(this, view);
    }
}
