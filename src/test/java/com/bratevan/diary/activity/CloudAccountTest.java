/*
 * Drives each cloud account screen in Robolectric against a local StubServer and checks what ends
 * up on the server, in the preferences returned by store() and in the local notes database. Every
 * test starts from a fresh database, with AsyncTask background work running inline. The signUp and
 * logIn helpers fill a new screen's fields, press its button and drain the main looper, so the
 * task's result reaches the activity before any assertion. A screen is judged by its toast, its
 * field errors, whether it finishes, the result code it sets and the screen it starts next.
 */
package com.bratevan.diary.activity;

import static com.bratevan.diary.Fixtures.count;
import static com.bratevan.diary.Fixtures.freshDatabase;
import static com.bratevan.diary.Fixtures.notesWithSyncState;
import static com.bratevan.diary.Fixtures.store;
import static com.bratevan.diary.Fixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bratevan.diary.R;
import com.bratevan.diary.database.DiaryDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The cloud account screens, as MainActivity and each other start them. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    /**
     * Application context, used to resolve string resources and to build the intents that start
     * screens with an email extra.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks up the text for a resource id, so expected messages follow the app's resources instead
     * of being written into the test.
     */
    private String text(int resId) {
        return context.getString(resId);
    }

    /** Each AsyncTask's background work runs as it starts; finishTasks() then delivers its result. */
    @Before
    public void runTasksInline() {
        // Without this override the background part would run on another thread and each test
        // would have to wait for it. freshDatabase is called per test so no test sees rows left by
        // another.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        freshDatabase();
    }

    /**
     * Runs the tasks queued on the main looper, which is where each task's result, and any toast,
     * field error or finish it triggers, is waiting. Call it after every click that starts a
     * request.
     */
    private static void finishTasks() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reassigned inside serverAnswersOtherThanSuccessKeepTheScreenAndTheData after that test stops
     * it, so stopServer stops the instance that is current at the end of the test.
     */
    private StubServer server;

    @Before
    public void startServer() {
        // Started before and stopped after every test, so no server outlives the test that uses
        // it.
        server = StubServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the error text set on a field, or null when none is set, so a test can assert either
     * the exact message or its absence. The cast means the id must name a TextView or a subclass;
     * R.id.tos works because CheckBox extends TextView.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Builds a new signup screen on each call, fills the three text fields, sets the terms box,
     * presses default_view and drains the looper. The returned activity then holds the field
     * errors, toast and finishing state of that one attempt.
     */
    private CloudSignupActivity signUp(String email, String password, String repeat, boolean terms) {
        CloudSignupActivity signup = Robolectric.buildActivity(CloudSignupActivity.class).setup().get();
        type(signup, R.id.email, email);
        type(signup, R.id.password, password);
        type(signup, R.id.password2, repeat);
        ((CheckBox) signup.findViewById(R.id.tos)).setChecked(terms);
        signup.findViewById(R.id.default_view).performClick();
        finishTasks();
        return signup;
    }

    /**
     * Same pattern for the login screen: new activity, both fields typed, login pressed, looper
     * drained before returning.
     */
    private CloudConnectActivity logIn(String email, String password) {
        CloudConnectActivity connect = Robolectric.buildActivity(CloudConnectActivity.class).setup().get();
        type(connect, R.id.email, email);
        type(connect, R.id.password, password);
        connect.findViewById(R.id.login).performClick();
        finishTasks();
        return connect;
    }

    /**
     * Puts the account on the server and stores the token it hands back, together with the email,
     * as the two keys a real sign-in leaves. Screens that need a signed-in user can then open
     * directly. commit writes synchronously, so the next activity built reads the values.
     */
    private void loggedIn(String email, String password) {
        store().edit().putString("token", server.addAccount(email, password)).putString("email", email).commit();
    }

    @Test
    public void signUpCreatesTheAccountAndStoresTokenAndEmail() {
        // A good signup: the server holds the password as typed, the store gets a token and the
        // email, and the screen closes.
        CloudSignupActivity signup = signUp("ann@example.com", "secret1", "secret1", true);
        assertEquals("secret1", server.accounts().get("ann@example.com"));
        assertNotNull(store().getString("token", null));
        assertEquals("ann@example.com", store().getString("email", null));
        assertTrue(signup.isFinishing());
    }

    @Test
    public void signUpRejectsEachBadInputWithItsMessage() {
        // Each call starts a new screen, so every error asserted belongs to that single input. The
        // empty email also raises a toast with the same mandatory text.
        CloudSignupActivity signup = signUp("", "secret1", "secret1", true);
        assertEquals(text(R.string.mandatory), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.mandatory), error(signup, R.id.email));

        // An address that is present but incomplete gets invalid_email instead of mandatory.
        signup = signUp("ann@example", "secret1", "secret1", true);
        assertEquals(text(R.string.invalid_email), error(signup, R.id.email));

        // Three characters fail as too short. Six identical characters pass the length check but
        // are refused as too weak, with a toast as well as the field error.
        signup = signUp("ann@example.com", "abc", "abc", true);
        assertEquals(text(R.string.too_short), error(signup, R.id.password));

        signup = signUp("ann@example.com", "aaaaaa", "aaaaaa", true);
        assertEquals(text(R.string.too_weak), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.too_weak), error(signup, R.id.password));

        // A repeat that differs marks the second password field, not the first.
        signup = signUp("ann@example.com", "secret1", "secret2", true);
        assertEquals(text(R.string.does_not_match), error(signup, R.id.password2));

        // Unchecked terms put the error on the checkbox itself. The empty account map then shows
        // that none of the six rejected attempts above reached the server.
        signup = signUp("ann@example.com", "secret1", "secret1", false);
        assertEquals(text(R.string.mandatory), error(signup, R.id.tos));
        assertTrue(server.accounts().isEmpty());

        // The server's answer for a taken address marks the field, and the form comes back.
        server.addAccount("ann@example.com", "other12");
        signup = signUp("ann@example.com", "secret1", "secret1", true);
        assertEquals(text(R.string.email_already_registered), error(signup, R.id.email));
        assertEquals(View.VISIBLE, signup.findViewById(R.id.default_view).getVisibility());
        assertFalse(signup.isFinishing());
        // The existing password is unchanged, so the rejected signup did not overwrite the
        // account.
        assertEquals("other12", server.accounts().get("ann@example.com"));
    }

    @Test
    public void logInStoresTokenAndEmailAndAWrongPasswordShowsItsMessage() {
        // The password is sent encoded once, so its '&' and space reach the server as typed.
        server.addAccount("ann@example.com", "p&ss word1");
        // A wrong password leaves no token and keeps the screen open for another try.
        CloudConnectActivity connect = logIn("ann@example.com", "wrong11");
        assertEquals(text(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
        assertNull(store().getString("token", null));
        assertFalse(connect.isFinishing());

        // The exact password, '&' and space included, succeeds: both keys are stored and the
        // screen closes.
        connect = logIn("ann@example.com", "p&ss word1");
        assertNotNull(store().getString("token", null));
        assertEquals("ann@example.com", store().getString("email", null));
        assertTrue(connect.isFinishing());
    }

    @Test
    public void passwordResetIsRequestedFromBothScreens() {
        server.addAccount("ann@example.com", "secret1");
        // The email extra prefills the reset form, which is checked before anything is sent.
        Intent intent = new Intent(context, CloudPasswordResetActivity.class).putExtra("email", "ann@example.com");
        CloudPasswordResetActivity reset = Robolectric.buildActivity(CloudPasswordResetActivity.class, intent).setup().get();
        assertEquals("ann@example.com", ((TextView) reset.findViewById(R.id.email)).getText().toString());
        reset.findViewById(R.id.default_view).performClick();
        finishTasks();
        assertEquals(text(R.string.password_email_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(reset.isFinishing());
        // One reset record per send; the count reaches 2 after the second screen below.
        assertEquals(1, server.records("password_reset").size());

        // The older screen sends from its email field's send action.
        intent = new Intent(context, CloudPasswordForgotActivity.class).putExtra("email", "ann@example.com");
        // Built from its own intent with the same email extra. Here the send action on the field
        // replaces the button press.
        CloudPasswordForgotActivity forgot = Robolectric.buildActivity(CloudPasswordForgotActivity.class, intent).setup().get();
        ((TextView) forgot.findViewById(R.id.email)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        finishTasks();
        assertEquals(text(R.string.password_email_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
        assertEquals(2, server.records("password_reset").size());
    }

    @Test
    public void backupIsAskedForTheGivenAddress() {
        loggedIn("ann@example.com", "secret1");
        // A note on the server is needed for the backup to proceed. With none the screen answers
        // diary_is_empty, as the last-but-one test shows.
        server.addNote("ann@example.com", "2024-05-01 10:00:00", "Title", "Body");
        CloudBackupActivity backup = Robolectric.buildActivity(CloudBackupActivity.class).setup().get();
        // The field is prefilled with the stored email and then overwritten. The server's first
        // backup record carries the typed address, not the stored one.
        assertEquals("ann@example.com", ((TextView) backup.findViewById(R.id.email)).getText().toString());
        type(backup, R.id.email, "copy@example.com");
        backup.findViewById(R.id.default_view).performClick();
        finishTasks();
        assertEquals(text(R.string.backup_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(backup.isFinishing());
        assertEquals("copy@example.com", server.backups().get(0).get("email"));
    }

    @Test
    public void changedPasswordLogsIn() {
        loggedIn("ann@example.com", "secret1");
        // Kept to show that the update hands back a new token, which replaces the stored one.
        String oldToken = store().getString("token", null);
        CloudPasswordUpdateActivity update = Robolectric.buildActivity(CloudPasswordUpdateActivity.class).setup().get();
        // The same string with a space and '&' is used for the later login, which succeeds only if
        // the server holds it exactly as typed.
        type(update, R.id.password1, "n3w pass&");
        type(update, R.id.password2, "n3w pass&");
        update.findViewById(R.id.default_view).performClick();
        finishTasks();
        assertEquals(text(R.string.password_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(update.isFinishing());
        assertNotEquals(oldToken, store().getString("token", null));

        // Clearing the store drops the new token, so the login below must succeed on the new
        // password alone.
        store().edit().clear().commit();
        assertTrue(logIn("ann@example.com", "n3w pass&").isFinishing());
        assertNotNull(store().getString("token", null));
    }

    @Test
    public void deleteAccountClearsTheServerAndTheLocalData() {
        loggedIn("ann@example.com", "secret1");
        // This note exists only in the local table, and the table must be empty afterwards.
        // Deleting the account therefore also removes local notes.
        ContentValues note = new ContentValues();
        note.put("title", "Title");
        note.put("body", "Body");
        SQLiteDatabase db = DiaryDatabase.getInstance(context).getWritableDatabase();
        db.insert("notes", null, note);

        CloudTerminateActivity terminate = Robolectric.buildActivity(CloudTerminateActivity.class).setup().get();
        ((CheckBox) terminate.findViewById(R.id.confirm)).setChecked(true);
        terminate.findViewById(R.id.default_view).performClick();
        finishTasks();

        assertFalse(server.accounts().containsKey("ann@example.com"));
        assertNull(store().getString("token", null));
        assertNull(store().getString("email", null));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM notes"));
        // RESULT_OK is what closes the options screen that opened this one, as
        // optionsShowTheAccountStoreWifiOnlyAndOpenEachScreen checks.
        assertEquals(Activity.RESULT_OK, shadowOf(terminate).getResultCode());
        assertTrue(terminate.isFinishing());
    }

    @Test
    public void serverAnswersOtherThanSuccessKeepTheScreenAndTheData() {
        // No notes on the server: nothing to back up.
        loggedIn("ann@example.com", "secret1");
        CloudBackupActivity backup = Robolectric.buildActivity(CloudBackupActivity.class).setup().get();
        backup.findViewById(R.id.default_view).performClick();
        finishTasks();
        assertEquals(text(R.string.diary_is_empty), ShadowToast.getTextOfLatestToast());
        // The diary_is_empty answer keeps the screen open instead of finishing it.
        assertFalse(backup.isFinishing());

        // An unknown address gets the same answer as a known one.
        CloudPasswordResetActivity reset = Robolectric.buildActivity(CloudPasswordResetActivity.class,
                new Intent(context, CloudPasswordResetActivity.class).putExtra("email", "nobody@example.com")).setup().get();
        reset.findViewById(R.id.default_view).performClick();
        finishTasks();
        assertEquals(text(R.string.password_email_sent), ShadowToast.getTextOfLatestToast());
        // The same toast appears, yet no reset record is written for the unknown address.
        assertTrue(server.records("password_reset").isEmpty());

        // A token the server does not know: the password stays and the account is not deleted.
        store().edit().putString("token", "stale").commit();
        CloudPasswordUpdateActivity update = Robolectric.buildActivity(CloudPasswordUpdateActivity.class).setup().get();
        type(update, R.id.password1, "secret2");
        type(update, R.id.password2, "secret2");
        update.findViewById(R.id.default_view).performClick();
        finishTasks();
        assertEquals(text(R.string.unexpected_server_response), ShadowToast.getTextOfLatestToast());
        // The stale token is not replaced, since no new one came back.
        assertEquals("stale", store().getString("token", null));

        CloudTerminateActivity terminate = Robolectric.buildActivity(CloudTerminateActivity.class).setup().get();
        // Pressing without the confirm box is refused before any request starts, so the toast is
        // read without draining the looper.
        terminate.findViewById(R.id.default_view).performClick();
        assertEquals(text(R.string.mandatory), ShadowToast.getTextOfLatestToast());
        ((CheckBox) terminate.findViewById(R.id.confirm)).setChecked(true);
        terminate.findViewById(R.id.default_view).performClick();
        finishTasks();
        // With the box checked the stale token fails on the server: a generic error, and both the
        // stored email and the server account remain.
        assertEquals(text(R.string.an_error_occurred), ShadowToast.getTextOfLatestToast());
        assertEquals("ann@example.com", store().getString("email", null));
        assertTrue(server.accounts().containsKey("ann@example.com"));
        // The button is back for another try.
        assertEquals(View.VISIBLE, terminate.findViewById(R.id.default_view).getVisibility());
        assertEquals(View.GONE, terminate.findViewById(R.id.progress_view).getVisibility());

        // No server at all (its port closed).
        String closed = server.baseUrl();
        server.stop();
        System.setProperty("diary.server", closed);
        logIn("ann@example.com", "secret1");
        assertEquals(text(R.string.could_not_connect_to_server), ShadowToast.getTextOfLatestToast());
        // A new server takes the stopped one's place, so stopServer in @After has a running
        // instance to stop.
        server = StubServer.start(0);
    }

    @Test
    public void interimOpensSignUpOrLogin() {
        CloudInterimActivity interim = Robolectric.buildActivity(CloudInterimActivity.class).setup().get();
        // The interim screen's title is cloud_storing. sign_up starts the signup screen and
        // finishes the interim one, so a second instance is built for the login button.
        assertEquals(text(R.string.cloud_storing), ((TextView) interim.findViewById(R.id.tb_title)).getText().toString());
        interim.findViewById(R.id.sign_up).performClick();
        assertEquals(CloudSignupActivity.class.getName(), shadowOf(interim).getNextStartedActivity().getComponent().getClassName());
        assertTrue(interim.isFinishing());

        interim = Robolectric.buildActivity(CloudInterimActivity.class).setup().get();
        interim.findViewById(R.id.login).performClick();
        assertEquals(CloudConnectActivity.class.getName(), shadowOf(interim).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void termsLoadsThePageAndShowsAFailedLoad() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        WebView webView = terms.findViewById(R.id.web_view);
        // The page address is base_url plus the signup terms path with the app query, the same
        // address AdProviders opens for its privacy link.
        assertEquals(text(R.string.base_url) + "/accounts/signup/terms?app", shadowOf(webView).getLastLoadedUrl());

        // Calling the client's error callback directly stands for a failed load. The screen then
        // toasts failed_to_load and hides the web view.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "x");
        assertEquals(text(R.string.failed_to_load), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void optionsShowTheAccountStoreWifiOnlyAndOpenEachScreen() {
        store().edit().putString("token", "t1").putString("email", "ann@example.com").commit();
        CloudOptionsActivity options = Robolectric.buildActivity(CloudOptionsActivity.class).setup().get();
        // The email label comes from the store, not from the server.
        assertEquals("ann@example.com", ((TextView) options.findViewById(R.id.email)).getText().toString());

        CheckBox wifiOnly = options.findViewById(R.id.wifi_only);
        // With no wifi_only value stored the box starts unchecked, and a click stores true.
        assertFalse(wifiOnly.isChecked());
        wifiOnly.performClick();
        assertTrue(store().getBoolean("wifi_only", false));

        // buttons and screens are parallel arrays: clicking buttons[i] must start screens[i].
        // getNextStartedActivity consumes each started intent, so every check sees only the one
        // just started.
        int[] buttons = {R.id.disconnect, R.id.backup, R.id.password, R.id.terminate};
        Class<?>[] screens = {CloudDisconnectActivity.class, CloudBackupActivity.class,
                CloudPasswordUpdateActivity.class, CloudTerminateActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            options.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        }
        // A child's RESULT_OK (disconnect, delete) closes the options too.
        shadowOf(options).receiveResult(new Intent(options, CloudDisconnectActivity.class), Activity.RESULT_OK, null);
        assertTrue(options.isFinishing());
    }

    @Test
    public void disconnectClearsTokenEmailAndTheNotesSyncState() {
        store().edit().putString("token", "t1").putString("email", "ann@example.com").commit();
        // The fixture's database holds notes carrying server sync data, which the disconnect must
        // strip.
        SQLiteDatabase db = notesWithSyncState();

        ActivityController<CloudDisconnectActivity> controller = Robolectric.buildActivity(CloudDisconnectActivity.class).setup();
        CloudDisconnectActivity disconnect = controller.get();
        // yes confirms. Its work runs through a task, so the looper is drained before checking.
        disconnect.findViewById(R.id.yes).performClick();
        finishTasks();

        assertNull(store().getString("token", null));
        assertNull(store().getString("email", null));
        // The note survives with its title but loses its rid and synced flag, so it counts as
        // never uploaded. The delete log is emptied too.
        try (Cursor c = db.rawQuery("SELECT rid, synced, title FROM notes", null)) {
            assertTrue(c.moveToFirst());
            assertNull(c.getString(0));
            assertTrue(c.isNull(1));
            assertEquals("Title", c.getString(2));
        }
        assertEquals(0, count(db, "SELECT COUNT(*) FROM delete_log"));
        // Disconnect starts the success screen and returns RESULT_OK, which also closes the
        // options screen.
        assertEquals(CloudDisconnectSuccessActivity.class.getName(), shadowOf(disconnect).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(disconnect).getResultCode());
        assertTrue(disconnect.isFinishing());

        // Built separately, since the start from disconnect is only recorded, not run.
        CloudDisconnectSuccessActivity success = Robolectric.buildActivity(CloudDisconnectSuccessActivity.class).setup().get();
        assertEquals(text(R.string.cloud_disconnected), ((TextView) success.findViewById(R.id.tb_title)).getText().toString());
        success.findViewById(R.id.ok).performClick();
        assertTrue(success.isFinishing());
    }
}
