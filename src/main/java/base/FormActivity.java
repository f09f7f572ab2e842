package base;

import android.os.Bundle;

/** A form screen: base.BaseActivity under the names of its form callers. */
public abstract class FormActivity extends BaseActivity {

    protected EventLog firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = analytics;
    }

    protected void setActionBarTitle(int titleRes) {
        setToolbarTitle(titleRes);
    }

    protected void openScreen(Class<?> activity, int requestCode) {
        startForResult(activity, requestCode);
    }

    protected void analytics(String event) {
        logEvent(event);
    }

    protected void showToast(String text) {
        showMessageText(text);
    }

    protected void showLoginError(boolean lockable, String code) {
        showError(lockable, code);
    }

    protected void showParseError(boolean lockable) {
        showInvalidResponseError();
    }

    protected void showContactMissing(boolean lockable, String email) {
        showContactMissingError(lockable, email);
    }

    protected void showContactBlocked(boolean lockable, String email) {
        showContactBlockedError(lockable, email);
    }

    protected void showEmailNotVerified(String email, boolean lockable) {
        showEmailNotVerifiedError(email, lockable);
    }

    protected void showEmailSpeeding(boolean lockable, String email) {
        showEmailSpeedingError(lockable, email);
    }

    protected void showIpSpeeding(boolean lockable) {
        showIpSpeedingError(lockable);
    }
}
