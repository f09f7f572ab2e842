package i1;

import base.Prefs;
import util.AppUtils;

/**
 * The code lock and the owner as the lock, recovery and premium screens read them, from the one
 * preferences store (read at each call).
 */
public class RecoveryInfo {

    private static RecoveryInfo instance;

    private Prefs prefs;

    private RecoveryInfo() {
        refresh();
    }

    public static synchronized RecoveryInfo getInstance() {
        if (instance == null) {
            instance = new RecoveryInfo();
        }
        return instance;
    }

    /** Opens the store again, of the app that runs now. */
    public void refresh() {
        prefs = new Prefs(AppUtils.getContext());
    }

    /** The recovery email of the legacy (email) setup, or null. */
    public String getEmail() {
        return prefs.getRecoveryEmail();
    }

    public String getCode() {
        return prefs.getCode();
    }

    public String getQuestion() {
        return prefs.getQuestion();
    }

    public String getAnswer() {
        return prefs.getAnswer();
    }

    public int getBackgroundColor() {
        return prefs.getThemeColorInt();
    }

    public boolean isOwner() {
        return prefs.isPremiumOwned();
    }

    public String getOwnerName() {
        return prefs.getGpa();
    }
}
