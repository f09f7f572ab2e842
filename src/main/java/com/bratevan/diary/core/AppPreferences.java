package com.bratevan.diary.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratevan.diary.common.EmailSuggestions;

/**
 * The app's settings and account state, in the one preferences store "diary" that every screen
 * family shares. Each setter applies its change at once; save() writes the pending changes to disk
 * before it returns.
 */
public class AppPreferences {

    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("diary", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void save() {
        editor.commit();
    }

    public String getToken() {
        return prefs.getString("token", null);
    }

    public void setToken(String token) {
        editor.putString("token", token).apply();
    }

    public boolean hasToken() {
        return getToken() != null;
    }

    public void clearToken() {
        editor.remove("token").apply();
    }

    public String getEmail() {
        return prefs.getString("email", null);
    }

    public void setEmail(String email) {
        editor.putString("email", email).apply();
    }

    public boolean hasEmail() {
        return getEmail() != null;
    }

    public void clearEmail() {
        editor.remove("email").apply();
    }

    /** The first account address on the device, or null. */
    public String getDeviceEmail() {
        String[] emails = EmailSuggestions.getAccountEmails(context);
        return emails.length > 0 ? emails[0] : null;
    }

    public boolean hasDeviceEmail() {
        return getDeviceEmail() != null;
    }

    public void enableDebug() {
        editor.putBoolean("debug", true).apply();
    }

    public boolean isWifiOnly() {
        return prefs.getBoolean("wifi_only", false);
    }

    public void setWifiOnly(boolean wifiOnly) {
        editor.putBoolean("wifi_only", wifiOnly).apply();
    }

    public String getThemeName() {
        return prefs.getString("theme", "default");
    }

    public int getTextSize() {
        return prefs.getInt("text_size", 16);
    }

    public int getTextColor() {
        return prefs.getInt("text_color", 0xFF000000);
    }

    public boolean getNotificationSetting() {
        return prefs.getBoolean("notification", false);
    }

    /** Forgets the account: its email. */
    public void clearAccount() {
        editor.remove("email").apply();
    }

    /** Ends the session: its token and the time of the last sync. */
    public void clearSession() {
        editor.remove("token").remove("last_sync").apply();
    }
}
