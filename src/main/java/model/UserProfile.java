package model;

import base.Prefs;
import util.AppUtils;

/** The code lock as the question recovery reads it. */
public class UserProfile {

    private final Prefs prefs;

    private UserProfile(Prefs prefs) {
        this.prefs = prefs;
    }

    /** The profile of the app's store (util.AppUtils knows the app once a base screen started). */
    public static UserProfile getInstance() {
        return new UserProfile(new Prefs(AppUtils.getContext()));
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
}
