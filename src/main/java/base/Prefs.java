package base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.bratevan.diary.core.AppPreferences;
import com.bratevan.diary.core.ColorParser;

/** The app's settings and account, in the one preferences store "diary". */
public class Prefs {

    private final SharedPreferences store;
    private final Context context;

    public Prefs(Context context) {
        store = context.getSharedPreferences("diary", Context.MODE_PRIVATE);
        this.context = context.getApplicationContext();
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

    public boolean hasAccountEmail() {
        return getEmail() != null;
    }

    /** The email last signed in with, kept after sign-out. */
    public String getLastEmail() {
        return store.getString("last_email", null);
    }

    public boolean hasLastEmail() {
        return getLastEmail() != null;
    }

    /** Ends the session: its token and the time of the last sync. */
    public void clearSession() {
        store.edit().remove("token").remove("last_sync").apply();
    }

    /** Forgets the account: its email and token. */
    public void clearAccount() {
        store.edit().remove("email").remove("token").apply();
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

    // ---- The code lock: the code, its recovery question and answer, and the lock session. ----

    public boolean hasCodelock() {
        return getCode() != null;
    }

    public String getQuestion() {
        return store.getString("codelock_question", null);
    }

    public String getAnswer() {
        return store.getString("codelock_answer", null);
    }

    /** Stores the code with its question and answer, in place of any email lock, before it returns. */
    public void setCodelock(String code, String question, String answer) {
        store.edit().putString("codelock", code).putString("codelock_question", question)
                .putString("codelock_answer", answer).remove("codelock_email").commit();
    }

    public void removeCodelock() {
        store.edit().remove("codelock").remove("codelock_question").remove("codelock_answer")
                .remove("codelock_email").commit();
    }

    /** When the open lock session ends (millis), the key core.AppPreferences shares. */
    public long getLockSessionEnd() {
        return store.getLong("lock_session_end", 0);
    }

    /** The lock stays open for at least the next seconds (core.AppPreferences' rule). */
    public void extendLockSession(int seconds) {
        new AppPreferences(context).extendLockSession(seconds);
    }

    public void setAdConsent(String consent) {
        store.edit().putString("ad_consent", consent).apply();
    }

    public void setEmojiWarningShown() {
        store.edit().putBoolean("emoji_warning_shown", true).apply();
    }

    // ---- The feature screens: note editor, premium, rating, feedback, reminder, colours and style.
    // The style settings share core.AppPreferences' keys and forms. ----

    public int getTextSize() {
        return store.getInt("text_size", 17);
    }

    public void setTextSize(int size) {
        store.edit().putInt("text_size", size).apply();
    }

    public int getTextColor() {
        return ColorParser.parseColor(store.getString("text_color", null), "#000000");
    }

    /** A colour as Color.parseColor reads it, such as "#RRGGBB". */
    public void setTextColor(String color) {
        store.edit().putString("text_color", color).apply();
    }

    /** The theme (background) colour as it is stored, such as "#RRGGBB". */
    public String getThemeColor() {
        return store.getString("background_color", "#3F51B5");
    }

    public int getThemeColorInt() {
        return ColorParser.parseColor(getThemeColor(), "#3F51B5");
    }

    public void setThemeColor(String color) {
        store.edit().putString("background_color", color).apply();
    }

    /** A font name of AppUtils.getTypeface. */
    public String getTextFont() {
        return store.getString("font", "sans-serif");
    }

    public void setTextFont(String font) {
        store.edit().putString("font", font).apply();
    }

    public boolean hasTextLines() {
        return store.getBoolean("lines", true);
    }

    public void setTextLines(boolean lines) {
        store.edit().putBoolean("lines", lines).apply();
    }

    public int getListStyle() {
        return store.getInt("list_style", 1);
    }

    public void setListStyle(int style) {
        store.edit().putInt("list_style", style).apply();
    }

    public String getShortcutColor() {
        return store.getString("shortcut_color", "pink");
    }

    public void setShortcutColor(String color) {
        store.edit().putString("shortcut_color", color).apply();
    }

    public int getNotesCreated() {
        return store.getInt("notes_created", 0);
    }

    public void setNotesCreated(int count) {
        store.edit().putInt("notes_created", count).apply();
    }

    public void incrementNotesOpened() {
        store.edit().putInt("notes_opened", store.getInt("notes_opened", 0) + 1).apply();
    }

    public boolean isEmojiEnabled() {
        return store.getBoolean("emoji", true);
    }

    public boolean isEmojiHelperEnabled() {
        return store.getBoolean("emoji_helper", true);
    }

    public void setEmojiHelperEnabled(boolean enabled) {
        store.edit().putBoolean("emoji_helper", enabled).apply();
    }

    public boolean isEmojiWarningShown() {
        return store.getBoolean("emoji_warning_shown", false);
    }

    public boolean areMoreEmojiSheetsEnabled() {
        return store.getBoolean("more_emoji_sheets", false);
    }

    public boolean areAllEmojiSheetsEnabled() {
        return store.getBoolean("all_emoji_sheets", false);
    }

    /** The note banner's colour as "#RRGGBB", or "" for the layout's. */
    public String getAdBannerColorHex() {
        return store.getString("ad_banner_color", "");
    }

    public int getAdBannerColor() {
        return Color.parseColor(getAdBannerColorHex());
    }

    public boolean isNoteBannerEnabled() {
        return store.getBoolean("note_banner", true);
    }

    /** "top" or "bottom". */
    public String getBannerPosition() {
        return store.getString("banner_position", "bottom");
    }

    public boolean isAdStopperEnabled() {
        return store.getBoolean("ad_stopper", false);
    }

    public int getAdStopperSeconds() {
        return store.getInt("ad_stopper_seconds", 30);
    }

    public boolean isPremiumOwned() {
        return store.getBoolean("premium", false);
    }

    /** The Google Play account: the device's first account address, or null (core.AppPreferences). */
    public String getGpa() {
        return new AppPreferences(context).getGpa();
    }

    public boolean hasGpa() {
        return getGpa() != null;
    }

    public void markRatedInStore() {
        store.edit().putBoolean("rated", true).apply();
    }

    /** The least rating that opens the store listing. */
    public int getMinStoreRating() {
        return store.getInt("min_store_rating", 4);
    }

    public void onRatingScreenOpened() {
        store.edit().putInt("rate_screen_views", store.getInt("rate_screen_views", 0) + 1).apply();
    }

    /** Days between reminders; 0 for none. */
    public int getReminderInterval() {
        return store.getInt("reminder_days", 0);
    }

    public void setReminderInterval(int days) {
        store.edit().putInt("reminder_days", days).apply();
    }

    public void putSetting(String key, String value) {
        store.edit().putString(key, value).apply();
    }
}
