package account;

import android.content.Context;

import com.bratevan.diary.core.AppPreferences;

/** The signed-in account, as the one preferences store (core.AppPreferences) keeps it. */
public class UserProfile {

    private final AppPreferences prefs;

    public UserProfile(Context context) {
        prefs = new AppPreferences(context);
    }

    /** The Google Play account: the device's first account address, or null. */
    public String getPlayAccount() {
        return prefs.getGpa();
    }

    public String getEmail() {
        return prefs.getEmail();
    }

    public String getToken() {
        return prefs.getToken();
    }
}
