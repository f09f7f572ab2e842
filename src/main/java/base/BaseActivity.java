package base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.accounts.AccountManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.sign_in.AccountNotExistError;
import com.bratevan.diary.activity.codelock.Codelock;
import com.bratevan.diary.activity.error.ContactBlockedError;
import com.bratevan.diary.activity.error.ContactUnknownError;
import com.bratevan.diary.activity.error.CouldNotConnectError;
import com.bratevan.diary.activity.error.EmailNotVerified;
import com.bratevan.diary.activity.error.EmailPickError;
import com.bratevan.diary.activity.error.EmailSendingError;
import com.bratevan.diary.activity.error.EmailSpeedingError;
import com.bratevan.diary.activity.error.EncodingError;
import com.bratevan.diary.activity.error.JsonError;
import com.bratevan.diary.activity.error.MaintenanceModeError;
import com.bratevan.diary.activity.error.OfflineError;
import com.bratevan.diary.activity.error.TokenInvalidError;
import com.bratevan.diary.activity.help.HelpLoadingError;
import com.bratevan.diary.database.DiaryDatabase;
import com.bratevan.diary.net.Server;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import billing.Billing;

import util.AppUtils;

/**
 * The base of the newer screens: the action bar, help, the error screens and the server calls.
 * The "lockable" extra of a screen that this class starts is the boolean its helpers take.
 */
public abstract class BaseActivity extends CoreActivity {

    /** Request code of the error screens. */
    protected static final int ERROR_SCREEN = 82;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
    }

    /** The action bar with its title and an Up arrow, which goes back. */
    protected void setToolbarTitle(int titleRes) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleRes);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    protected void trackSetting(String key, String value) {
        Log.i(EventLog.TAG, "setting " + key + "=" + value);
    }

    /** The help page of a topic on the server, or HelpLoadingError when offline. */
    protected void openHelp(boolean lockable, String topic) {
        if (!AppUtils.isOnline(this)) {
            showScreen(HelpLoadingError.class, lockable, null);
            return;
        }
        String url = Server.url(getString(R.string.base_url)) + "/help/" + topic;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    // The error screens, each started with request 82, the "lockable" extra and the address.

    private void showScreen(Class<?> screen, boolean lockable, String email) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("lockable", lockable);
        if (email != null) intent.putExtra("email", email);
        startActivityForResult(intent, ERROR_SCREEN);
    }

    protected void showOfflineError(boolean lockable) {
        showScreen(OfflineError.class, lockable, null);
    }

    protected void showServerError(boolean lockable) {
        showScreen(CouldNotConnectError.class, lockable, null);
    }

    protected void showEncodingError(boolean lockable) {
        showScreen(EncodingError.class, lockable, null);
    }

    protected void showMaintenanceError(boolean lockable) {
        showScreen(MaintenanceModeError.class, lockable, null);
    }

    protected void showContactUnknownError(boolean lockable, String email) {
        showScreen(ContactUnknownError.class, lockable, email);
    }

    protected void showContactBlockedError(boolean lockable, String email) {
        showScreen(ContactBlockedError.class, lockable, email);
    }

    protected void showEmailNotVerifiedError(String email, boolean lockable) {
        showScreen(EmailNotVerified.class, lockable, email);
    }

    protected void showEmailSpeedingError(boolean lockable, String email) {
        showScreen(EmailSpeedingError.class, lockable, email);
    }

    protected void showEmailSendingError(boolean lockable, String email) {
        showScreen(EmailSendingError.class, lockable, email);
    }

    protected void showInvalidResponseError() {
        showScreen(JsonError.class, true, null);
    }

    protected void showInvalidEmailError() {
        showScreen(EmailPickError.class, true, null);
    }

    // ---- The account screens (sign-in, sign-up, password reset and change, terminate, settings):
    // their own error screens, the form checks and the account picker. ----

    protected void showIpSpeedingError(boolean lockable) {
        showScreen(EmailSpeedingError.class, lockable, null);
    }

    protected void showAccountNotFoundError(String email) {
        showScreen(AccountNotExistError.class, true, email);
    }

    protected void showTokenInvalidError() {
        showScreen(TokenInvalidError.class, true, null);
    }

    protected void showMessageText(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Too simple for a password: one character repeated (the server's rule too). */
    protected boolean isWeakPassword(String password) {
        return password.chars().distinct().count() < 2;
    }

    /**
     * The device's account chooser, answering request 59 with the chosen name in "authAccount";
     * with no account on the device, EmailPickError.
     */
    protected void pickAccount() {
        if (AccountManager.get(this).getAccounts().length == 0) {
            showInvalidEmailError();
            return;
        }
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null), 59);
    }

    /** A setting kept under its own key as well. */
    protected void savePreference(String key, String value) {
        prefs.putSetting(key, value);
    }

    // ---- The code lock screens (setup, recovery) and the lock session: a screen started with the
    // "lockable" extra that resumes after the lock session ran out, with a code set, shows
    // codelock.Codelock; its RESULT_OK opens the lock again, anything else closes the screen. ----

    /** How long (seconds) the lock stays open after a screen of the app was left. */
    private static final int LOCK_TIMEOUT = 30;
    private static final int REQUEST_UNLOCK = 4101;
    private boolean unlocking;

    /** The lock stays open for at least the next seconds (another app's flow is in front). */
    protected void extendSessionTimeout(int seconds) {
        prefs.extendLockSession(seconds);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!unlocking && getIntent().getBooleanExtra("lockable", false) && prefs.hasCodelock()
                && System.currentTimeMillis() > prefs.getLockSessionEnd()) {
            unlocking = true;
            startActivityForResult(new Intent(this, Codelock.class), REQUEST_UNLOCK);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!unlocking) extendSessionTimeout(LOCK_TIMEOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_UNLOCK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        unlocking = false;
        if (resultCode == RESULT_OK) extendSessionTimeout(LOCK_TIMEOUT);
        else finish();
    }

    /** Asks whether to save: yes runs onSave, no leaves the screen. */
    protected void showSaveChangesDialog(DialogInterface.OnClickListener onSave) {
        dialog = AppUtils.showSaveChangesDialog(this, onSave);
    }

    /** Asks the message: yes runs onConfirm, no closes the dialog. */
    protected void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm) {
        dialog = AppUtils.showConfirmDialog(this, message, onConfirm);
    }

    /** Sends a setting to the account on the server (api52/setting), in the background. */
    protected void syncSetting(String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);
        try {
            params.put("value", URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return;
        }
        new Thread(() -> apiRequest("api52/setting", params)).start();
    }

    // The server: blocking calls for a background thread; the reply's text, or null for none.

    /** POSTs the values as a form, as they are (a caller encodes what needs it). */
    protected String postRequest(String path, Map<String, String> params) {
        try {
            return AppUtils.post(Server.url(getString(R.string.base_url)) + "/" + path, params);
        } catch (IOException e) {
            Log.w("Diary", "postRequest " + path + ": " + e);
            return null;
        }
    }

    /** postRequest with the account's token, when one is stored and the caller gave none. */
    protected String apiRequest(String path, Map<String, String> params) {
        if (!params.containsKey("token") && prefs.getToken() != null) params.put("token", prefs.getToken());
        return postRequest(path, params);
    }

    protected String postToApi(String path, Map<String, String> params) {
        return postRequest(path, params);
    }

    // ---- The feature screens: Note, Export, Premium, About, Feedback, RateAndReview, Reminder,
    // ColorsAndStyle. ----

    /** The dialog a screen has open (Note's, Feedback's), for the screen to dismiss. */
    protected AlertDialog activeDialog;
    protected AlertDialog dialog;
    /** The fonts a screen offers, in the order of its list. */
    protected String[] fonts = AppUtils.FONTS;
    private String adLoadError;

    protected void setUserProperty(String name, String value) {
        Log.i(EventLog.TAG, "property " + name + "=" + value);
    }

    /** Stores a setting as text and tracks it. */
    protected void saveSetting(String key, String value) {
        prefs.putSetting(key, value);
        trackSetting(key, value);
    }

    protected void showWarning(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    protected void hideKeyboard(View view) {
        AppUtils.hideKeyboard(this, view);
    }

    /** The text font of the settings. */
    protected void applyFont(TextView view) {
        view.setTypeface(AppUtils.getTypeface(this, prefs.getTextFont()));
    }

    /** A progress dialog for this long, while a flow of another app opens. */
    protected void showLoading(int millis) {
        ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.loading));
        new Handler(Looper.getMainLooper()).postDelayed(progress::dismiss, millis);
    }

    protected void unbindBilling() {
        Billing.release();
    }

    /** Shares a note as text through the chooser. */
    protected void shareEntry(String date, String title, String body) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, date + "\n" + title + "\n\n" + body);
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }

    /** Deletes a note; one the server knows (it has a rid) is logged for the next sync to delete. */
    protected void deleteEntry(String id, String rid) {
        DiaryDatabase db = DiaryDatabase.getInstance(this);
        db.open();
        db.deleteEntry(id, rid);
        db.close();
    }

    protected int getNoteCount() {
        DiaryDatabase db = DiaryDatabase.getInstance(this);
        db.open();
        int count = db.count();
        db.close();
        return count;
    }

    /** The error of the last banner load, or null while none failed. */
    protected String getAdLoadError() {
        return adLoadError;
    }

    /** Loads a banner into the container; one that fails to load is hidden, its error kept. */
    protected void loadBannerAd(final ViewGroup container, final int adUnitRes) {
        AdView adView = new AdView(this);
        container.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adLoadError = "Banner " + getString(adUnitRes) + " failed to load: " + errorCode;
                container.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    protected void showDatabaseError() {
        showError(true, "database_error");
    }

    /** A server answer that has no screen of its own: the error and its code, in a message. */
    protected void showError(boolean lockable, String code) {
        Toast.makeText(this, getString(R.string.an_error_occurred) + " (" + code + ")", Toast.LENGTH_LONG).show();
    }
}
