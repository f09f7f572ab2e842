package account;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in account, as the one preferences store "diary" keeps it. */
public class UserProfile {

    private final SharedPreferences store;

    public UserProfile(Context context) {
        store = context.getSharedPreferences("diary", Context.MODE_PRIVATE);
    }

    /** The Google Play account of the purchase, or null. */
    public String getPlayAccount() {
        return store.getString("gpa", null);
    }

    public String getEmail() {
        return store.getString("email", null);
    }

    public String getToken() {
        return store.getString("token", null);
    }
}
