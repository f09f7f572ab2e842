package base;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings and account, in the one preferences store "diary". */
public class Prefs {

    private final SharedPreferences store;

    public Prefs(Context context) {
        store = context.getSharedPreferences("diary", Context.MODE_PRIVATE);
    }

    public String getToken() {
        return store.getString("token", null);
    }

    public String getEmail() {
        return store.getString("email", null);
    }

    // ---- The account: token and email (the keys of core.AppPreferences), the last email used. ----

    public void setToken(String token) {
        store.edit().putString("token", token).apply();
    }

    public boolean hasCloudAccount() {
        return getToken() != null;
    }

    /** Stores the account's email, which is also the last email used. */
    public void setAccountEmail(String email) {
        store.edit().putString("email", email).putString("last_email", email).apply();
    }

    public void setEmail(String email) {
        setAccountEmail(email);
    }

    public String getAccountEmail() {
        return getEmail();
    }

    public boolean hasAccountEmail() {
        return getEmail() != null;
    }

    public String getAccountName() {
        return getEmail();
    }

    public String getStoredEmail() {
        return getEmail();
    }

    public boolean hasStoredEmail() {
        return hasAccountEmail();
    }

    /** The email last signed in with, kept after sign-out. */
    public String getLastEmail() {
        return store.getString("last_email", null);
    }

    public boolean hasLastEmail() {
        return getLastEmail() != null;
    }

    public String getAccountHint() {
        return getLastEmail();
    }

    public boolean hasAccountHint() {
        return hasLastEmail();
    }

    /** A new account starts its sync from the beginning. */
    public void onSignedIn() {
        clearSync();
    }

    /** Ends the session: its token and the time of the last sync. */
    public void clearSession() {
        store.edit().remove("token").remove("last_sync").apply();
    }

    /** Forgets the account: its email. */
    public void clearAccount() {
        store.edit().remove("email").apply();
    }

    public void clearSync() {
        store.edit().remove("last_sync").apply();
    }

    public boolean isWifiSyncOnly() {
        return store.getBoolean("wifi_only", false);
    }

    public void setWifiSyncOnly(boolean wifiOnly) {
        store.edit().putBoolean("wifi_only", wifiOnly).apply();
    }

    public void enableDebug() {
        store.edit().putBoolean("debug", true).apply();
    }

    public String getThemeName() {
        return store.getString("theme", "default");
    }

    public boolean getNotificationSetting() {
        return store.getBoolean("notification", false);
    }

    /** Settings are stored as they change: nothing waits to be saved. */
    public void save() {
    }

    public String getCode() {
        return store.getString("codelock", null);
    }

    public String getRecoveryEmail() {
        return store.getString("codelock_email", null);
    }

    public void setAdConsent(String consent) {
        store.edit().putString("ad_consent", consent).apply();
    }

    public void setEmojiWarningShown() {
        store.edit().putBoolean("emoji_warning_shown", true).apply();
    }
}
