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
