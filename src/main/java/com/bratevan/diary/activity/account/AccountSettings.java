/*
 * Shows the cloud account status and the Wi-Fi-only sync switch, and opens the password change,
 * sign-out, termination, terms and sign-in screens. onCreate wires the views and calls
 * checkConnection, which resets the status area and then shows an offline or disconnected message
 * or starts CloudStatusTask. That task's onPostExecute turns the server reply into a status
 * message and sets connected, which onPrepareOptionsMenu reads to enable menu items. Child screens
 * report back through onActivityResult, keyed by the request codes chosen in onOptionsItemSelected
 * and onReconnectClicked.
 */
package com.bratevan.diary.activity.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.password.change.PasswordChange;
import com.bratevan.diary.activity.account.sign_in.AccountSignIn;
import com.bratevan.diary.activity.account.sign_out.AccountSignOut;
import com.bratevan.diary.activity.account.terminate.AccountTerminate;
import com.bratevan.diary.activity.TermsActivity;

import base.BaseActivity;

import util.AppLog;
import util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AccountSettings extends BaseActivity {

    private TextView emailText;
    private Button reconnectButton;
    private View progressView;
    private ImageView statusIcon;
    private TextView statusText;
    /**
     * True only after the server answers "connection_ok"; every checkConnection resets it to
     * false, and it decides whether password change and termination can be picked.
     */
    private boolean connected = false;

    /**
     * Holds the activity only through a weak reference, so a closed activity can be collected
     * while the request runs; each step checks get() for null and then skips the work.
     */
    private static class CloudStatusTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<AccountSettings> activityRef;

        CloudStatusTask(AccountSettings activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The activity is taken from the reference after this one-second pause, and held
            // through the request.
            AppUtils.sleep(1000);
            // If the activity is gone by now, no request is sent and the result stays null.
            AccountSettings act = activityRef.get();
            String result = null;
            if (act != null) {
                HashMap<String, String> data = new HashMap<>();
                // The version code is sent as a string built by concatenation, e.g. 42 becomes
                // "42".
                data.put("version", "" + AppUtils.getVersionCode(act));
                String url = "api52/account/status";
                result = act.apiRequest(url, data);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            AppLog.debug( "Response : " + s);
            AccountSettings act = activityRef.get();
            if (act == null) {
                AppLog.debug( "response to late, act == null");
            } else {
                // Checks run in order: null means no reply; an exact (case-insensitive)
                // "token_invalid_error" also offers reconnecting; any reply containing lowercase
                // "maintenance" is a maintenance notice; exact "connection_ok" (e.g.
                // "Connection_OK") counts as connected; anything else, such as "MAINTENANCE", is
                // an unexpected response.
                if (s == null) {
                    act.showStatusResource(R.string.could_not_connect_to_server, R.drawable.ic_error);
                } else if ("token_invalid_error".equalsIgnoreCase(s)) {
                    act.showStatusResource(R.string.the_cloud_connection_broken, R.drawable.ic_error);
                    act.reconnectButton.setVisibility(View.VISIBLE);
                } else if (s.contains("maintenance")) {
                    act.showStatusResource(R.string.cloud_server_is_in_maintenance, R.drawable.ic_error);
                } else if ("connection_ok".equalsIgnoreCase(s)) {
                    act.showStatusResource(R.string.connected, R.drawable.ic_success);
                    act.connected = true;
                    // Makes onPrepareOptionsMenu run again so the account items become enabled.
                    act.invalidateOptionsMenu();
                } else {
                    act.showStatusResource(R.string.unexpected_server_response, R.drawable.ic_error);
                }
            }

            // The spinner is hidden for every reply, as long as the activity still exists.
            if (act != null) {
                act.progressView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setToolbarTitle(R.string.account);
        emailText = findViewById(R.id.email);
        CheckBox wifiOnly = findViewById(R.id.wifi_only);
        progressView = findViewById(R.id.progress);
        statusIcon = findViewById(R.id.status_icon);
        statusText = findViewById(R.id.status_text);
        reconnectButton = findViewById(R.id.reconnect);
        emailText.setText(prefs.getEmail());
        wifiOnly.setOnCheckedChangeListener(this::onWifiSyncChanged);
        reconnectButton.setOnClickListener(this::onReconnectClicked);
        // On a recreated activity the checkbox keeps its restored state. The listener is attached
        // first, so when the stored value differs from the default, setChecked fires
        // onWifiSyncChanged and writes the same value back.
        if (savedInstanceState == null) {
            wifiOnly.setChecked(prefs.isWifiSyncOnly());
        }
        // Runs on every creation, recreation included, so the status is always fetched fresh.
        checkConnection();
    }

    private void checkConnection() {
        // Clears the connected state and hides every status view, so only the branch below decides
        // what shows.
        connected = false;
        invalidateOptionsMenu();
        progressView.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
        // Three outcomes: no network shows offline; no stored token shows disconnected with the
        // reconnect button; otherwise a spinner and connecting text show while the task queries
        // the server.
        if (!AppUtils.isOnline(this)) {
            showStatusResource(R.string.no_internet_connection, R.drawable.ic_signal_wifi_off_black_24dp);
        } else if (prefs.getToken() == null) {
            showStatusResource(R.string.disconnected, R.drawable.ic_error);
            reconnectButton.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.connecting_to_cloud);
            emailText.setText(prefs.getEmail());
            new CloudStatusTask(this).execute();
        }
    }

    private void onWifiSyncChanged(CompoundButton buttonView, boolean isChecked) {
        prefs.setWifiSyncOnly(isChecked);
        // The flag is kept in prefs and also saved as "1" or "0" under its own key.
        String s = isChecked ? "1" : "0";
        savePreference("pref_wifisync_only", s);
    }

    private void onReconnectClicked(View view) {
        // Code 11 is handled in onActivityResult, which refreshes the email and checks the
        // connection again.
        startForResult(AccountSignIn.class, 11);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 (password change) and 11 (sign-in) recheck the connection and pass RESULT_OK up.
        // Codes 14 and 18 (sign-out, termination) close this screen with OK. Code 82 closes it
        // with OK whatever the result. Code 80 (terms) matches no branch.
        if (requestCode == 3) {
            if (resultCode != RESULT_OK) {
                return;
            }
            checkConnection();
            setResult(RESULT_OK);
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                emailText.setText(prefs.getEmail());
                checkConnection();
                setResult(RESULT_OK);
            }
        } else if (requestCode == 14
                || requestCode == 18) {
            if (resultCode != RESULT_OK) {
                return;
            }
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 82) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_account_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int requestCode;
        Class<?> activity;
        // Each screen is paired with the request code that onActivityResult expects; terms open
        // only when online, help opens with "Q34", and unknown ids are consumed without action.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.nav_change_password:
                activity = PasswordChange.class;
                requestCode = 3;
                break;
            case R.id.nav_sign_out:
                activity = AccountSignOut.class;
                requestCode = 14;
                break;
            case R.id.nav_terminate:
                activity = AccountTerminate.class;
                requestCode = 18;
                break;
            case R.id.nav_terms:
                if (AppUtils.isOnline(getApplicationContext())) {
                    activity = TermsActivity.class;
                    requestCode = 80;
                } else {
                    showOfflineError(true);
                    return true;
                }
                break;
            case R.id.nav_help:
                openHelp(true, "Q34");
                return true;
            default:
                return true;
        }
        startForResult(activity, requestCode);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items stay disabled until CloudStatusTask has confirmed a working connection.
        menu.findItem(R.id.nav_change_password).setEnabled(connected);
        menu.findItem(R.id.nav_terminate).setEnabled(connected);
        return true;
    }

    /**
     * Resolves the string resource and passes it to showStatus, which makes both the icon and the
     * text visible.
     */
    private void showStatusResource(int statusResId, int icoResId) {
        String message = getString(statusResId);
        showStatus(message, icoResId);
    }

    private void showStatus(String message, int icoResId) {
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(icoResId);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(message);
    }
}
