/*
 * Error screen that AccountSignIn opens with request 5 for a login_banned reply, showing the
 * entered address from the "email" extra under a temporary-ban headline. The home button goes
 * back, and the help item opens help topic "Q40".
 */
package com.bratevan.diary.activity.account.sign_in;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bratevan.diary.R;

import base.ErrorActivity;

public class AccountBannedError extends ErrorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        setHeadline(R.string.temporarily_banned);
        setSubtitle(intent.getStringExtra("email"));
        setMessage(R.string.account_temporary_banned);
        setDetails(R.string.please_try_again_later);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.nav_help:
                openHelp(true, "Q40");
                break;
        }
        // Returns true for every item, so ids that are not listed are also reported as handled.
        return true;
    }
}
