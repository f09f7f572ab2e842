/*
 * Drives the account screens through Robolectric against a local StubServer, and checks the screen
 * each button opens, what lands in the app's preference store and what the server holds
 * afterwards. Each test builds a screen with start or Robolectric.buildActivity, fills it with the
 * Fixtures type helper, presses a button through click, and hands the captured start-for-result to
 * assertScreen with the screen class and request code it expects. AsyncTask work runs inline, so a
 * server call made from a click has finished before the next assertion. The store and the database
 * come from Fixtures and are read back directly. One test stops the server to reach the
 * no-connection screens.
 */
package com.bratevan.diary.activity.account;

import static com.bratevan.diary.Fixtures.assertScreen;
import static com.bratevan.diary.Fixtures.click;
import static com.bratevan.diary.Fixtures.count;
import static com.bratevan.diary.Fixtures.notesWithSyncState;
import static com.bratevan.diary.Fixtures.store;
import static com.bratevan.diary.Fixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.TermsActivity;
import com.bratevan.diary.activity.account.password.change.PasswordChange;
import com.bratevan.diary.activity.account.password.change.PasswordChangeSuccess;
import com.bratevan.diary.activity.account.password.reset.PasswordReset;
import com.bratevan.diary.activity.account.password.reset.PasswordResetSuccess;
import com.bratevan.diary.activity.account.sign_in.AccountNotExistError;
import com.bratevan.diary.activity.account.sign_in.AccountSignIn;
import com.bratevan.diary.activity.account.sign_in.AccountSignInDone;
import com.bratevan.diary.activity.account.sign_in.AccountSignInInvalid;
import com.bratevan.diary.activity.account.sign_out.AccountSignOut;
import com.bratevan.diary.activity.account.sign_out.AccountSignOutDone;
import com.bratevan.diary.activity.account.signup.AccountAlreadyExists;
import com.bratevan.diary.activity.account.signup.AccountSignUp;
import com.bratevan.diary.activity.account.signup.AccountSignUpDone;
import com.bratevan.diary.activity.account.terminate.AccountTerminate;
import com.bratevan.diary.activity.account.terminate.AccountTerminateDone;
import com.bratevan.diary.activity.error.CouldNotConnectError;
import com.bratevan.diary.activity.error.EmailPickError;
import com.bratevan.diary.activity.error.MaintenanceModeError;
import com.bratevan.diary.activity.error.TokenInvalidError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/** The account screens of the base.* and activity.base.* families against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Application context, used to read the string resources the screens are expected to show.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started fresh before each test and stopped after it, so accounts and records never carry
     * over between tests.
     */
    private StubServer server;

    @Before
    public void startServer() {
        // AsyncTask work now runs on the calling thread, so by the time a click returns the screen
        // has already received the server's reply.
        server = StubServer.start(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * its listeners are attached before the test touches them.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Fills every field of the sign-up form. Both password fields get the same value and both
     * boxes are ticked, so pressing the action button reaches the server.
     */
    private AccountSignUp signUpForm(String email, String password) {
        AccountSignUp form = start(AccountSignUp.class);
        type(form, R.id.email, email);
        type(form, R.id.change_password, password);
        type(form, R.id.password2, password);
        ((CheckBox) form.findViewById(R.id.chk_age16)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.chk_tos)).setChecked(true);
        return form;
    }

    @Test
    public void signUpCreatesTheAccountOrShowsThatItExists() {
        AccountSignUp form = signUpForm("new@example.com", "secret7");
        // 17 is the request code the done screen is expected to be started with. The stub server
        // now maps the email to the plain password, and the store holds the email and a non-empty
        // token.
        assertScreen(AccountSignUpDone.class, 17, click(form, R.id.action));
        assertEquals("secret7", server.accounts().get("new@example.com"));
        assertEquals("new@example.com", store().getString("email", null));
        assertTrue(store().getString("token", null).length() > 0);
        // Returning from the done screen closes the form.
        shadowOf(form).receiveResult(new Intent(form, AccountSignUpDone.class), Activity.RESULT_CANCELED, null);
        assertTrue(form.isFinishing());

        // The same email with a different password: the server already knows it, so the exists
        // screen opens with code 2 and the email passed in its extras.
        form = signUpForm("new@example.com", "other88");
        ShadowActivity.IntentForResult exists = click(form, R.id.action);
        assertScreen(AccountAlreadyExists.class, 2, exists);
        assertEquals("new@example.com", exists.intent.getStringExtra("email"));

        // A fresh form whose terms link opens the terms screen with request code 80.
        assertScreen(TermsActivity.class, 80, click(start(AccountSignUp.class), R.id.read_tos));
    }

    @Test
    public void signInStoresTheTokenOrShowsWhyNot() {
        server.addAccount("ann@example.com", "right1");
        AccountSignIn form = start(AccountSignIn.class);
        type(form, R.id.email, "ann@example.com");
        type(form, R.id.change_password, "wrong1");
        // A wrong password for a known account opens the invalid screen with code 13 and stores no
        // token.
        assertScreen(AccountSignInInvalid.class, 13, click(form, R.id.login));
        assertNull(store().getString("token", null));

        // The password field still holds "wrong1". Only the email changes, to one the server does
        // not know, so the not-exist screen opens instead.
        type(form, R.id.email, "bob@example.com");
        ShadowActivity.IntentForResult unknown = click(form, R.id.login);
        assertScreen(AccountNotExistError.class, 6, unknown);
        assertEquals("bob@example.com", unknown.intent.getStringExtra("email"));

        // Both fields are corrected on the same form object, which shows the form can be used
        // again after the two failures.
        type(form, R.id.email, "ann@example.com");
        type(form, R.id.change_password, "right1");
        assertScreen(AccountSignInDone.class, 12, click(form, R.id.login));
        assertEquals("ann@example.com", store().getString("email", null));
        assertTrue(store().getString("token", null).length() > 0);
    }

    @Test
    public void theOtherSignInStoresTheTokenOrShowsWhyNot() {
        server.addAccount("ann@example.com", "right1");
        // The same sign-in checks, run against the AccountSignIn of the signin package, which has
        // its own result screens.
        com.bratevan.diary.activity.account.signin.AccountSignIn form =
                start(com.bratevan.diary.activity.account.signin.AccountSignIn.class);
        type(form, R.id.email, "ann@example.com");
        type(form, R.id.change_password, "wrong1");
        assertScreen(com.bratevan.diary.activity.account.signin.AccountSignInInvalid.class, 13, click(form, R.id.login));

        type(form, R.id.email, "bob@example.com");
        ShadowActivity.IntentForResult unknown = click(form, R.id.login);
        assertScreen(com.bratevan.diary.activity.account.signin.AccountNotExistError.class, 6, unknown);
        // The error screen is built from the intent the form sent, to show that the email carried
        // in it ends up in the subtitle.
        com.bratevan.diary.activity.account.signin.AccountNotExistError error = Robolectric
                .buildActivity(com.bratevan.diary.activity.account.signin.AccountNotExistError.class, unknown.intent).setup().get();
        assertEquals("bob@example.com", ((TextView) error.findViewById(R.id.subtitle)).getText().toString());

        type(form, R.id.email, "ann@example.com");
        type(form, R.id.change_password, "right1");
        assertScreen(com.bratevan.diary.activity.account.signin.AccountSignInDone.class, 12, click(form, R.id.login));
        assertEquals("ann@example.com", store().getString("email", null));
        assertTrue(store().getString("token", null).length() > 0);
    }

    @Test
    public void settingsShowTheStatusAndOpenTheAccountScreens() {
        // addAccount returns the session token. Putting it in the store with the email makes the
        // settings screen start already signed in.
        String token = server.addAccount("ann@example.com", "right1");
        store().edit().putString("token", token).putString("email", "ann@example.com").commit();
        AccountSettings settings = start(AccountSettings.class);
        // Lets the status lookup's result, posted to the main thread, reach the views before they
        // are read.
        ShadowLooper.idleMainLooper();
        assertEquals("ann@example.com", ((TextView) settings.findViewById(R.id.email)).getText().toString());
        assertEquals(context.getString(R.string.connected), ((TextView) settings.findViewById(R.id.status_text)).getText().toString());

        // Three parallel arrays: menu item i must open screen i with code i. For example,
        // nav_sign_out opens AccountSignOut with request code 14.
        int[] items = {R.id.nav_change_password, R.id.nav_sign_out, R.id.nav_terminate};
        Class<?>[] screens = {PasswordChange.class, AccountSignOut.class, AccountTerminate.class};
        int[] codes = {3, 14, 18};
        for (int i = 0; i < items.length; i++) {
            shadowOf(settings).clickMenuItem(items[i]);
            assertScreen(screens[i], codes[i], shadowOf(settings).getNextStartedActivityForResult());
        }

        // A token the server does not know makes the status read as broken, and the reconnect
        // button leads to sign-in with code 11.
        store().edit().putString("token", "stale").commit();
        settings = start(AccountSettings.class);
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.the_cloud_connection_broken),
                ((TextView) settings.findViewById(R.id.status_text)).getText().toString());
        assertScreen(AccountSignIn.class, 11, click(settings, R.id.reconnect));
    }

    @Test
    public void passwordResetIsRecordedOrTheUnknownAccountShown() {
        server.addAccount("ann@example.com", "right1");
        // The email arrives as an extra, so the reset screen can be submitted without typing
        // anything.
        Intent intent = new Intent(context, PasswordReset.class).putExtra("email", "ann@example.com");
        PasswordReset reset = Robolectric.buildActivity(PasswordReset.class, intent).setup().get();
        ShadowActivity.IntentForResult done = click(reset, R.id.button);
        assertScreen(PasswordResetSuccess.class, 9, done);
        assertEquals("ann@example.com", done.intent.getStringExtra("email"));
        // The stub server keeps each password_reset request, and the first one must carry the
        // email.
        assertEquals("ann@example.com", server.records("password_reset").get(0).get("email"));

        type(reset, R.id.email, "bob@example.com");
        ShadowActivity.IntentForResult unknown = click(reset, R.id.button);
        // 82 is the request code shared by the error screens in these tests: not-exist,
        // token-invalid, maintenance, no-connection and email-pick.
        assertScreen(AccountNotExistError.class, 82, unknown);
        assertEquals("bob@example.com", unknown.intent.getStringExtra("email"));
    }

    @Test
    public void passwordChangeChangesItOrLeadsToSignIn() {
        String token = server.addAccount("ann@example.com", "right1");
        store().edit().putString("token", token).putString("email", "ann@example.com").commit();
        PasswordChange change = start(PasswordChange.class);
        type(change, R.id.password1, "better2");
        type(change, R.id.password2, "better2");
        ShadowActivity.IntentForResult done = click(change, R.id.button);
        assertScreen(PasswordChangeSuccess.class, 7, done);
        // The success screen is asked to honour the code lock through the lockable extra.
        assertTrue(done.intent.getBooleanExtra("lockable", false));
        assertEquals("better2", server.accounts().get("ann@example.com"));

        // With a stale token the change is refused, and the token-invalid screen shows the stored
        // email and offers sign-in with code 11.
        store().edit().putString("token", "stale").commit();
        change = start(PasswordChange.class);
        type(change, R.id.password1, "better3");
        type(change, R.id.password2, "better3");
        ShadowActivity.IntentForResult invalid = click(change, R.id.button);
        assertScreen(TokenInvalidError.class, 82, invalid);
        TokenInvalidError error = Robolectric.buildActivity(TokenInvalidError.class, invalid.intent).setup().get();
        assertEquals("ann@example.com", ((TextView) error.findViewById(R.id.subtitle)).getText().toString());
        assertScreen(AccountSignIn.class, 11, click(error, R.id.action));
    }

    @Test
    public void signOutClearsTheSessionAccountAndSyncState() {
        // The store is given a session and a sync marker, and the database is given notes carrying
        // sync state, so the test can check that sign-out clears all three.
        store().edit().putString("token", "t1").putString("email", "ann@example.com").putString("last_sync", "x").commit();
        SQLiteDatabase db = notesWithSyncState();
        AccountSignOut signOut = start(AccountSignOut.class);
        assertScreen(AccountSignOutDone.class, 15, click(signOut, R.id.yes));
        assertNull(store().getString("token", null));
        assertNull(store().getString("email", null));
        assertNull(store().getString("last_sync", null));
        // After sign-out, exactly one note is left with neither rid nor synced set, and the delete
        // log is empty.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM notes WHERE rid IS NULL AND synced IS NULL"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM delete_log"));
        // Coming back from the done screen must leave RESULT_OK on the sign-out screen for whoever
        // opened it.
        shadowOf(signOut).receiveResult(new Intent(signOut, AccountSignOutDone.class), Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(signOut).getResultCode());
    }

    @Test
    public void terminateDeletesTheAccountAndTheLocalNotes() {
        String token = server.addAccount("ann@example.com", "right1");
        store().edit().putString("token", token).putString("email", "ann@example.com").commit();
        SQLiteDatabase db = notesWithSyncState();
        AccountTerminate terminate = start(AccountTerminate.class);
        // This press skips the Fixtures click helper because no screen is expected: without the
        // confirm box ticked, the box shows an error and the account stays on the server.
        terminate.findViewById(R.id.action).performClick();
        assertEquals(context.getString(R.string.termination_not_confirmed),
                ((CheckBox) terminate.findViewById(R.id.confirm)).getError().toString());
        assertTrue(server.accounts().containsKey("ann@example.com"));

        ((CheckBox) terminate.findViewById(R.id.confirm)).setChecked(true);
        // Once the box is confirmed, termination removes the server account, every local note and
        // the stored email.
        assertScreen(AccountTerminateDone.class, 19, click(terminate, R.id.action));
        assertFalse(server.accounts().containsKey("ann@example.com"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM notes"));
        assertNull(store().getString("email", null));
    }

    @Test
    public void afterTerminationTheSettingsSayDisconnected() {
        // Only a token is stored here, with no email. The settings screen is then read without
        // idling the main looper.
        store().edit().putString("token", server.addAccount("ann@example.com", "right1")).commit();
        AccountTerminate terminate = start(AccountTerminate.class);
        ((CheckBox) terminate.findViewById(R.id.confirm)).setChecked(true);
        click(terminate, R.id.action);
        AccountSettings settings = start(AccountSettings.class);
        assertEquals(context.getString(R.string.disconnected), ((TextView) settings.findViewById(R.id.status_text)).getText().toString());
    }

    /**
     * Sends a raw down/up touch pair at (5, 5), 50 ms apart. Touch listeners see these events,
     * which performClick would not deliver. The looper is then drained so any screen the touch
     * starts is already recorded.
     */
    private static void tap(android.view.View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theFirstTapOnTheEmailPicksAnAccountOrShowsEmailPickError() {
        // With no device accounts, the first tap on the email field opens the email-pick error
        // with code 82.
        AccountSignIn form = start(AccountSignIn.class);
        tap(form.findViewById(R.id.email));
        assertScreen(EmailPickError.class, 82, shadowOf(form).getNextStartedActivityForResult());

        // Adds one Google account to the shadow AccountManager. The picker then opens with request
        // code 59, and its result writes the chosen name into the email field.
        shadowOf(AccountManager.get(context)).addAccount(new Account("ann@example.com", "com.google"));
        form = start(AccountSignIn.class);
        tap(form.findViewById(R.id.email));
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(59, picker.requestCode);
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        assertEquals("ann@example.com", ((EditText) form.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void maintenanceAndNoReplyOpenTheirScreens() {
        server.addAccount("ann@example.com", "right1");
        // In maintenance mode the sign-in opens the maintenance screen with code 82, and the
        // settings status shows the maintenance text.
        server.maintenance = true;
        AccountSignIn form = start(AccountSignIn.class);
        type(form, R.id.email, "ann@example.com");
        type(form, R.id.change_password, "right1");
        assertScreen(MaintenanceModeError.class, 82, click(form, R.id.login));

        store().edit().putString("token", "t1").commit();
        AccountSettings settings = start(AccountSettings.class);
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.cloud_server_is_in_maintenance),
                ((TextView) settings.findViewById(R.id.status_text)).getText().toString());

        // With the server gone, both sign-in and sign-up end on the no-connection screen with code
        // 82.
        server.stop();
        assertScreen(CouldNotConnectError.class, 82, click(form, R.id.login));
        AccountSignUp signUp = signUpForm("new@example.com", "secret7");
        assertScreen(CouldNotConnectError.class, 82, click(signUp, R.id.action));
        // A new server is started so that the @After step has a running server to stop.
        server = StubServer.start(0);
    }

    @Test
    public void adConsentStoresTheChoiceAndShowsTheProviders() {
        // The link opens the providers list. Declining stores "0" and closes the screen, and a
        // second consent screen then stores "1" when accepted.
        com.bratevan.diary.activity.adconsent.AdConsent consent = start(com.bratevan.diary.activity.adconsent.AdConsent.class);
        consent.findViewById(R.id.link).performClick();
        assertEquals(com.bratevan.diary.activity.adconsent.AdProviders.class.getName(),
                shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
        consent.findViewById(R.id.no_decline).performClick();
        assertEquals("0", store().getString("ad_consent", null));
        assertTrue(consent.isFinishing());
        consent = start(com.bratevan.diary.activity.adconsent.AdConsent.class);
        consent.findViewById(R.id.yes_accept).performClick();
        assertEquals("1", store().getString("ad_consent", null));

        com.bratevan.diary.activity.adconsent.AdProviders providers = start(com.bratevan.diary.activity.adconsent.AdProviders.class);
        providers.findViewById(R.id.link_privacy).performClick();
        // The privacy link opens a URL built from the base_url string resource.
        assertEquals(context.getString(R.string.base_url) + "/accounts/signup/terms?app",
                shadowOf(providers).getNextStartedActivity().getDataString());
        providers.findViewById(R.id.back).performClick();
        assertTrue(providers.isFinishing());
    }
}
