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
    private final String tokenKey;

    /** The premium record's token key (BaseActivity2.preferences). */
    public static final String PREMIUM_ORDER = "premium_order";

    public AppPreferences(Context context) {
        this(context, "token");
    }

    /** The store under another token key: the premium record keeps the purchase's order id as its token. */
    public AppPreferences(Context context, String tokenKey) {
        this.context = context;
        this.tokenKey = tokenKey;
        prefs = context.getSharedPreferences("diary", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void save() {
        editor.commit();
    }

    public String getToken() {
        return prefs.getString(tokenKey, null);
    }

    public void setToken(String token) {
        editor.putString(tokenKey, token).apply();
    }

    public boolean hasToken() {
        return getToken() != null;
    }

    public void clearToken() {
        editor.remove(tokenKey).apply();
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
        return prefs.getInt("text_size", 17);
    }

    /** The text colour, stored as its hex string. */
    public int getTextColor() {
        return ColorParser.parseColor(prefs.getString("text_color", null), "#000000");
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

    // --- the start, the list, the editor and the styles ---

    /** Writes the default of each style setting that has none yet. */
    public void ensureDefaults() {
        if (!prefs.contains("background_color")) {
            editor.putString("background_color", "#3F51B5");
        }
        if (!prefs.contains("text_color")) {
            editor.putString("text_color", "#000000");
        }
        if (!prefs.contains("text_size")) {
            editor.putInt("text_size", 17);
        }
        if (!prefs.contains("font")) {
            editor.putString("font", "sans-serif");
        }
        editor.apply();
    }

    /** Counts a new session (a start of the app); the code lock asks for the code again. */
    public void refreshSession() {
        editor.putInt("app_launches", getAppLaunches() + 1).apply();
        editor.remove("lock_session_end").apply();
    }

    public int getAppLaunches() {
        return prefs.getInt("app_launches", 0);
    }

    public boolean hasRatedApp() {
        return prefs.getBoolean("rated", false);
    }

    public boolean hasProfile() {
        return getEmail() != null && getEmail().length() > 0;
    }

    public boolean hasSeenDrawer() {
        return prefs.getBoolean("drawer_shown", false);
    }

    public void markDrawerShown() {
        editor.putBoolean("drawer_shown", true).apply();
    }

    public int getStartupCount() {
        return prefs.getInt("startup_count", 0);
    }

    public void setStartupCount(int count) {
        editor.putInt("startup_count", count).apply();
    }

    public String getLastSync() {
        return prefs.getString("last_sync", null);
    }

    public void setLastSync(String lastSync) {
        editor.putString("last_sync", lastSync).apply();
    }

    /** A purchase turned premium on: billing.Billing's flag, or the premium record's order id. */
    public boolean isPremium() {
        return prefs.getBoolean("premium", false) || prefs.contains(PREMIUM_ORDER);
    }

    public boolean areAdsEnabled() {
        return prefs.getBoolean("ads_enabled", true);
    }

    public boolean isBannerEnabled() {
        return prefs.getBoolean("banner_enabled", true);
    }

    public int getInterstitialIntervalSeconds() {
        return prefs.getInt("interstitial_interval", 90);
    }

    /** Until when (millis) no interstitial is shown. */
    public long getAdCooldownEnd() {
        return prefs.getLong("ad_cooldown_end", 0);
    }

    public void setAdCooldownEnd(long millis) {
        editor.putLong("ad_cooldown_end", millis).apply();
    }

    /** "1".."5" (a decor picture), a colour, or null (none). */
    public String getDecorValue() {
        return prefs.getString("decor", null);
    }

    public String getDecorScaleName() {
        return prefs.getString("decor_scale", null);
    }

    public float getDecorAlpha() {
        return prefs.getFloat("decor_alpha", 0.5f);
    }

    public float getShadeAlpha() {
        return prefs.getFloat("shade_alpha", 0.1f);
    }

    public int getBackgroundColor() {
        return ColorParser.parseColor(prefs.getString("background_color", null), "#3F51B5");
    }

    public void setBackgroundColor(String hexColor) {
        editor.putString("background_color", hexColor).apply();
    }

    public void setTextColor(String hexColor) {
        editor.putString("text_color", hexColor).apply();
    }

    public void setTextSize(int size) {
        editor.putInt("text_size", size).apply();
    }

    public String getFont() {
        return prefs.getString("font", "sans-serif");
    }

    public void setFont(String font) {
        editor.putString("font", font).apply();
    }

    public boolean isLinesEnabled() {
        return prefs.getBoolean("lines", true);
    }

    public void setLinesEnabled(boolean enabled) {
        editor.putBoolean("lines", enabled).apply();
    }

    // --- the splash and the ad consent ---

    public int getLaunchCount() {
        return prefs.getInt("launch_count", 0);
    }

    public void setLaunchCount(int count) {
        editor.putInt("launch_count", count).apply();
    }

    public int getNotificationOpenCount() {
        return prefs.getInt("notification_open_count", 0);
    }

    public void setNotificationOpenCount(int count) {
        editor.putInt("notification_open_count", count).apply();
    }

    /** Opens today; o1.AppUtils.onAppOpened starts it again each day. */
    public int getDailyOpenCount() {
        return prefs.getInt("daily_open_count", 0);
    }

    public void setDailyOpenCount(int count) {
        editor.putInt("daily_open_count", count).apply();
    }

    public String getDailyOpenDay() {
        return prefs.getString("daily_open_day", null);
    }

    public void setDailyOpenDay(String day) {
        editor.putString("daily_open_day", day).apply();
    }

    public void setEeaStatus(boolean inEeaOrUnknown) {
        editor.putBoolean("eea_status", inEeaOrUnknown).apply();
    }

    public boolean getEeaStatus() {
        return prefs.getBoolean("eea_status", true);
    }

    public boolean isEeaCheckEnabled() {
        return prefs.getBoolean("eea_check", true);
    }

    public boolean hasAcceptedAds() {
        return "1".equals(getConsentStatus());
    }

    /** "1" (ads accepted), "0" (declined) or null (not asked yet), as AdConsent stores it. */
    public String getConsentStatus() {
        return prefs.getString("ad_consent", null);
    }

    // --- the drawer screens: code lock, reminder, rating, premium, feedback ---

    public String getCodelock() {
        return prefs.getString("codelock", null);
    }

    public void setCodelock(String code) {
        editor.putString("codelock", code).apply();
    }

    public void removeCodelock() {
        editor.remove("codelock").apply();
    }

    /** The address the lock code is sent to when it is forgotten. */
    public String getCodelockEmail() {
        return prefs.getString("codelock_email", null);
    }

    public void setCodelockEmail(String email) {
        editor.putString("codelock_email", email).apply();
    }

    public void removeCodelockEmail() {
        editor.remove("codelock_email").apply();
    }

    /** Until when (millis) the code lock stays open. */
    public long getLockSessionEnd() {
        return prefs.getLong("lock_session_end", 0);
    }

    public void setLockSessionEnd(long millis) {
        editor.putLong("lock_session_end", millis).apply();
    }

    /** The lock stays open for at least the next seconds (the rule of every family's lock session). */
    public void extendLockSession(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        if (end > getLockSessionEnd()) {
            setLockSessionEnd(end);
        }
    }

    /** The account email; the premium reports send it with the recovery email. */
    public String getPrimaryEmail() {
        return getEmail();
    }

    public String getSecondaryEmail() {
        return getCodelockEmail();
    }

    /** The Google Play account: the device's first account address, or null. */
    public String getGpa() {
        return getDeviceEmail();
    }

    public void markRated() {
        editor.putBoolean("rated", true).apply();
    }

    public void recordRateScreenView() {
        editor.putInt("rate_screen_views", prefs.getInt("rate_screen_views", 0) + 1).apply();
    }

    /** The reminder interval in days; 0 = no reminder. ReminderScheduler reads it. */
    public int getReminderDays() {
        return prefs.getInt("reminder_days", 0);
    }

    public void setReminderDays(int days) {
        editor.putInt("reminder_days", days).apply();
    }

    // --- the editor's ads and rewards, the styles' icons ---

    public boolean isNoteBannerEnabled() {
        return prefs.getBoolean("note_banner", true);
    }

    /** "top" or "bottom". */
    public String getBannerPosition() {
        return prefs.getString("banner_position", "bottom");
    }

    public int getNoteCount() {
        return prefs.getInt("note_count", 0);
    }

    public void setNoteCount(int count) {
        editor.putInt("note_count", count).apply();
    }

    public boolean isEmojiRewardUnlocked() {
        return prefs.getBoolean("emoji_reward", false);
    }

    public void unlockEmojiReward() {
        editor.putBoolean("emoji_reward", true).apply();
    }

    public boolean isIconRewardEnabled() {
        return prefs.getBoolean("icon_reward", true);
    }

    public boolean isBlueUnlocked() {
        return prefs.getBoolean("icon_blue", false);
    }

    public void unlockBlue() {
        editor.putBoolean("icon_blue", true).apply();
    }

    public boolean isPurpleUnlocked() {
        return prefs.getBoolean("icon_purple", false);
    }

    public void unlockPurple() {
        editor.putBoolean("icon_purple", true).apply();
    }

    public boolean isGreenUnlocked() {
        return prefs.getBoolean("icon_green", false);
    }

    public void unlockGreen() {
        editor.putBoolean("icon_green", true).apply();
    }

    public boolean isOrangeUnlocked() {
        return prefs.getBoolean("icon_orange", false);
    }

    public void unlockOrange() {
        editor.putBoolean("icon_orange", true).apply();
    }
}
