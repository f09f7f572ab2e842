/*
 * Drives the activities end to end under Robolectric against a StubServer. Each test seeds
 * accounts, notes or preferences, builds screens, types into fields and clicks. It then lets
 * background AsyncTasks and main-looper messages run before checking the next started screen,
 * field errors, toasts, stored preferences and what the server recorded. The helpers share the
 * server field and the application context. click() or finishTasks() must follow any action that
 * starts network work, or assertions see the state before the result is posted. The default
 * uncaught-exception handler is saved before each test and restored after it.
 */
package com.bratevan.diary.activity;

import static com.bratevan.diary.Fixtures.freshDatabase;
import static com.bratevan.diary.Fixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.password.change.PasswordChangeSuccess;
import com.bratevan.diary.activity.account.password.reset.PasswordResetSuccess;
import com.bratevan.diary.activity.account.terminate.AccountTerminateDone;
import com.bratevan.diary.activity.error.OfflineError;
import com.bratevan.diary.database.DiaryDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The oldest family on TrackedActivity, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class TrackedFamilyTest {

    /**
     * A field rather than a local because some tests stop it to simulate an unreachable server and
     * then start a new one; stopServer stops whichever instance is current then.
     */
    private StubServer server;
    private Context context;
    /** The first TrackedActivity chains a crash reporter onto the default handler: undone after each test. */
    private Thread.UncaughtExceptionHandler handler;

    /**
     * Runs before each test, so accounts, notes and records from one test never reach another. The
     * handler is captured here, before any activity is built.
     */
    @Before
    public void startServer() {
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        handler = Thread.getDefaultUncaughtExceptionHandler();
        freshDatabase();
    }

    @After
    public void stopServer() {
        server.stop();
        // Without this, the lambda installed by the crash-report test would remain the process
        // default for every later test.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Tests seed and check keys such as token, pincode, remember and email through the same file
     * name and private mode the activities use.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE);
    }

    /** Lets the AsyncTasks run (they queue on the serial executor) and their results post. */
    private static void finishTasks() throws InterruptedException {
        // The serial executor runs tasks one at a time in submission order. A latch task queued
        // behind them therefore counts down only after every earlier doInBackground has returned.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The wait is bounded at 20 seconds, so a hung request fails the test instead of blocking
        // it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Idling the main looper afterwards delivers the onPostExecute results that those tasks
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<?> next(Activity activity) {
        // getNextStartedActivity consumes the intent, so a later call returns the following one or
        // null; tests rely on this to assert that exactly one screen started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        try {
            // Turning the component name back into a Class lets tests compare with assertEquals
            // against a class literal.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static CharSequence error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // The error is converted to a String because the field holds a CharSequence, which would
        // not equal getString's String in assertEquals; null means no error is shown.
        return error == null ? null : error.toString();
    }

    private String text(int resId) {
        return context.getString(resId);
    }

    private void click(Activity activity, int id) throws InterruptedException {
        // performClick runs the listener synchronously; whatever it posts, such as starting a
        // task, runs at the next idle.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting for the tasks after idling means assertions see the state after the server
        // answered, not after the click.
        finishTasks();
    }

    /** SplashActivity as the launcher starts it: the 3 s delay, splash/startup, the next screen. */
    private Activity runSplash() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper's clock by three seconds so the delayed post fires at once;
        // finishTasks then lets the startup request finish and route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        finishTasks();
        return splash;
    }

    // ---- 1. the start ----

    @Test
    public void splashAsksStartupAndOpensSignupOnAFirstRun() throws Exception {
        // The user leaves and comes back during the delay: still one startup.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup()
                .pause().stop().restart().start().resume().get();
        // The activity has already been paused, stopped and restarted before the delay fires, so a
        // second delayed startup would show up as a second record below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        finishTasks();

        assertEquals(SignupActivity.class, next(splash));
        // A null second intent proves only one screen was started, even though start and resume
        // ran twice.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        List<Map<String, String>> startups = server.records("startup");
        assertEquals(1, startups.size());
        // The stub records request fields as strings, so the app's version code is compared as the
        // text "1".
        assertEquals("1", startups.get(0).get("app_version"));
    }

    @Test
    public void splashFollowsTheStoredState() throws Exception {
        // A token from before account_created existed: remembered, straight to the list.
        prefs().edit().putString("token", "t").commit();
        // Each runSplash builds a new SplashActivity over the same preferences, so each step below
        // changes one key and inherits the rest. Here a stored token alone is enough: splash
        // itself sets account_created and remember.
        assertEquals(NoteListActivity.class, next(runSplash()));
        assertTrue(prefs().getBoolean("account_created", false));
        assertTrue(prefs().getBoolean("remember", false));

        // A pincode comes first.
        prefs().edit().putString("pincode", "1234").commit();
        // The token and remember are still set, so the pincode screen takes priority over the
        // list.
        assertEquals(PincodeActivity.class, next(runSplash()));

        // Not remembered: log in.
        prefs().edit().remove("pincode").putBoolean("remember", false).commit();
        // With remember false, the still-stored token is not enough.
        assertEquals(LoginActivity.class, next(runSplash()));

        // Logged out (no token): log in.
        prefs().edit().remove("token").putBoolean("remember", true).commit();
        // remember is true again, but with no token splash still sends the user to log in.
        assertEquals(LoginActivity.class, next(runSplash()));
    }

    @Test
    public void splashAnswersOlderVersionOfflineAndServerDown() throws Exception {
        // The server's version code exceeds the "1" the app sends, so splash starts the update
        // screen and passes the server's version name as an extra.
        server.currentVersionCode = 2;
        server.currentVersionName = "2.0";
        server.whatsNew = "Search";
        Activity splash = runSplash();
        Intent update = shadowOf(splash).getNextStartedActivity();
        assertEquals(UpdateAppActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("2.0", update.getStringExtra("current_app_version_name"));

        // Building the screen from the very intent splash started checks that it displays the
        // server's version name and what's-new text.
        Activity screen = Robolectric.buildActivity(UpdateAppActivity.class, update).setup().get();
        assertEquals("2.0", ((TextView) screen.findViewById(R.id.current_app_version_name)).getText().toString());
        assertEquals("Search", ((TextView) screen.findViewById(R.id.whats_new)).getText().toString());
        // The update button starts a view intent for the store's details page of the app's own
        // package.
        screen.findViewById(R.id.update).performClick();
        assertEquals("market://details?id=com.bratevan.diary",
                shadowOf(screen).getNextStartedActivity().getDataString());

        // No answer from the server.
        server.stop();
        assertEquals(OfflineError.class, next(runSplash()));
        assertEquals(text(R.string.network_problems), ShadowToast.getTextOfLatestToast());
        // A running instance is needed again for the no-network case and for @After.
        server = StubServer.start(0);

        // No network at all.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection; the different toast text
        // tells this case apart from the failed request above.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(OfflineError.class, next(runSplash()));
        assertEquals(text(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    // ---- 2. sign up, log in, terms ----

    @Test
    public void signUpThenLogIn() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.mail, "ola@example.no");
        type(signup, R.id.password1, "secret1");
        type(signup, R.id.password2, "secret1");
        ((android.widget.ToggleButton) signup.findViewById(R.id.tos)).setChecked(true);
        click(signup, R.id.signup);

        assertEquals(NoteListActivity.class, next(signup));
        // The stub keeps each account's password as received, so this proves the typed password
        // reached it.
        assertEquals("secret1", server.accounts().get("ola@example.no"));
        assertEquals("ola@example.no", prefs().getString("email", null));
        assertTrue(prefs().getBoolean("account_created", false));
        String firstToken = prefs().getString("token", null);
        assertNotNull(firstToken);

        // Clearing every preference removes the token and flags that sign-up left, so login starts
        // from a blank state.
        prefs().edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.mail, "ola@example.no");
        type(login, R.id.password, "secret1");
        click(login, R.id.login);

        assertEquals(NoteListActivity.class, next(login));
        assertTrue(login.isFinishing());
        assertNotNull(prefs().getString("token", null));
        assertTrue(prefs().getBoolean("remember", false));
        // The password goes in the request's body, never in a URL.
        assertFalse(server.urls().toString().contains("secret1"));
    }

    @Test
    public void signUpChecksAndServerAnswers() throws Exception {
        // The account exists beforehand so that, once every local check passes, the server's
        // duplicate answer can be seen. Each click fixes one thing so that the next check in order
        // shows: empty mail, malformed mail, short password, mismatched confirmation, terms not
        // accepted.
        server.addAccount("kari@example.no", "secret1");
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        click(signup, R.id.signup);
        assertEquals(text(R.string.field_required), error(signup, R.id.mail));
        type(signup, R.id.mail, "kari@example");
        click(signup, R.id.signup);
        // A mail with no dot after the @ is rejected locally.
        assertEquals(text(R.string.invalid_email), error(signup, R.id.mail));
        type(signup, R.id.mail, "kari@example.no");
        type(signup, R.id.password1, "short");
        click(signup, R.id.signup);
        // Five characters is too short, while the seven-character passwords used elsewhere pass.
        assertEquals(text(R.string.too_short), error(signup, R.id.password1));
        type(signup, R.id.password1, "secret1");
        type(signup, R.id.password2, "secret2");
        click(signup, R.id.signup);
        assertEquals(text(R.string.password_must_match), error(signup, R.id.password2));
        type(signup, R.id.password2, "secret1");
        click(signup, R.id.signup);
        assertEquals(text(R.string.terms_not_accepted), ShadowToast.getTextOfLatestToast());
        // Unaccepted terms only show a toast; no screen is started.
        assertNull(shadowOf(signup).getNextStartedActivity());

        ((android.widget.ToggleButton) signup.findViewById(R.id.tos)).setChecked(true);
        click(signup, R.id.signup);
        // The server's duplicate answer lands on the mail field, and no token is stored.
        assertEquals(text(R.string.email_already_registered), error(signup, R.id.mail));
        assertNull(prefs().getString("token", null));

        // The terms open from the label and show the English page.
        signup.findViewById(R.id.tos_label).performClick();
        // The label opens the terms screen as well as the toggle.
        Intent tos = shadowOf(signup).getNextStartedActivity();
        assertEquals(TosActivity.class.getName(), tos.getComponent().getClassName());
        Activity terms = Robolectric.buildActivity(TosActivity.class, tos).setup().get();
        // Robolectric's default locale is English, so the English asset page is loaded.
        assertEquals("file:///android_asset/tos_en.html",
                shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void logInChecksAndServerAnswers() throws Exception {
        server.addAccount("kari@example.no", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Mail is checked before password: with both empty only the mail error shows, and the
        // password error appears once the mail is valid.
        click(login, R.id.login);
        assertEquals(text(R.string.field_required), error(login, R.id.mail));
        type(login, R.id.mail, "kari");
        click(login, R.id.login);
        assertEquals(text(R.string.invalid_email), error(login, R.id.mail));
        type(login, R.id.mail, "kari@example.no");
        click(login, R.id.login);
        assertEquals(text(R.string.field_required), error(login, R.id.password));

        type(login, R.id.password, "wrong12");
        click(login, R.id.login);
        // Unlike sign-up, a rejected login is reported by a toast rather than a field error.
        assertEquals(text(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("token", null));

        server.stop();
        type(login, R.id.password, "secret1");
        click(login, R.id.login);
        assertEquals(text(R.string.network_problems), ShadowToast.getTextOfLatestToast());
        // A network failure leaves the login screen open for another try.
        assertFalse(login.isFinishing());
        server = StubServer.start(0);

        // Sign up and forgot password hand over the typed e-mail; a finished sign-up ends the login.
        login.findViewById(R.id.signup).performClick();
        // The sign-up button passes the typed e-mail on as an extra.
        assertEquals("kari@example.no", shadowOf(login).getNextStartedActivity().getStringExtra("email"));
        login.findViewById(R.id.forgot).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), forgot.getComponent().getClassName());
        assertEquals("kari@example.no", forgot.getStringExtra("email"));
        // A result code of 1 coming back from SignupActivity finishes the login screen.
        shadowOf(login).receiveResult(new Intent(login, SignupActivity.class), 1, null);
        assertTrue(login.isFinishing());
    }

    // ---- 3. forgot password, change password, delete account ----

    @Test
    public void forgotChangeAndDeleteAccount() throws Exception {
        // addAccount returns a token the test later stores as if the user were logged in.
        String token = server.addAccount("kari@example.no", "secret1");
        Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent(context, ForgotPasswordActivity.class).putExtra("email", "kari@example.no")).setup().get();
        click(forgot, R.id.ok);
        assertEquals(PasswordResetSuccess.class, next(forgot));
        // The stub replaces the stored password on reset. The new value is read back and used as
        // the current password below, as a user would copy it from the mail.
        String mailed = server.accounts().get("kari@example.no");
        assertFalse("secret1".equals(mailed));

        // Changing the password works only with the account's token stored.
        prefs().edit().putString("token", token).commit();
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.current_password, mailed);
        type(change, R.id.new_password1, "secret2");
        type(change, R.id.new_password2, "secret2");
        click(change, R.id.ok);
        assertEquals(PasswordChangeSuccess.class, next(change));
        assertEquals("secret2", server.accounts().get("kari@example.no"));
        String newToken = prefs().getString("token", null);
        // A successful change makes the app store a token different from the old one.
        assertFalse(token.equals(newToken));

        Activity delete = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        type(delete, R.id.password, "secret2");
        click(delete, R.id.ok);
        assertEquals(AccountTerminateDone.class, next(delete));
        // Result code 1 is the one SettingsActivity treats as "account deleted" in the settings
        // test.
        assertEquals(1, shadowOf(delete).getResultCode());
        assertFalse(server.accounts().containsKey("kari@example.no"));
        // Deletion clears every stored preference, not only the token.
        assertTrue(prefs().getAll().isEmpty());
        String urls = server.urls().toString();
        // Neither the mailed password nor the new one may appear in any request URL.
        assertFalse(urls.contains(mailed) || urls.contains("secret2"));
    }

    @Test
    public void passwordAndAccountAnswers() throws Exception {
        String token = server.addAccount("kari@example.no", "secret1");
        // The forgot screen is opened with an e-mail the server doesn't know; the server's answer
        // is shown on the mail field and the screen stays open.
        Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent(context, ForgotPasswordActivity.class).putExtra("email", "per@example.no")).setup().get();
        click(forgot, R.id.ok);
        assertEquals(text(R.string.unknown_email), error(forgot, R.id.mail));
        assertFalse(forgot.isFinishing());

        prefs().edit().putString("token", token).commit();
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.current_password, "secret1");
        type(change, R.id.new_password1, "short");
        click(change, R.id.ok);
        // Here the error string is password_invalid, not the too_short used by sign-up.
        assertEquals(text(R.string.password_invalid), error(change, R.id.new_password1));
        type(change, R.id.new_password1, "secret2");
        type(change, R.id.new_password2, "secret3");
        click(change, R.id.ok);
        assertEquals(text(R.string.must_match_new_password), error(change, R.id.new_password2));
        // The new passwords are now valid and matching, so only the wrong current password is
        // left. The server's answer marks that field, and the stored password stays unchanged.
        type(change, R.id.current_password, "wrong12");
        type(change, R.id.new_password2, "secret2");
        click(change, R.id.ok);
        assertEquals(text(R.string.incorrect_password), error(change, R.id.current_password));
        assertEquals("secret1", server.accounts().get("kari@example.no"));

        Activity delete = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        type(delete, R.id.password, "wrong12");
        click(delete, R.id.ok);
        // A wrong password on delete keeps both the server account and the stored token.
        assertEquals(text(R.string.incorrect_password), error(delete, R.id.password));
        assertTrue(server.accounts().containsKey("kari@example.no"));
        assertEquals(token, prefs().getString("token", null));
    }

    // ---- 4. the server note list ----

    @Test
    public void noteListShowsRecentNotesSearchesAndOpensNotesAndSettings() throws Exception {
        String token = server.addAccount("kari@example.no", "secret1");
        // Added oldest first; the list shows the newest first, so row 0 holds "Second".
        server.addNote("kari@example.no", "2026-03-01", "First", "Skiing in March");
        server.addNote("kari@example.no", "2026-03-02", "Second", "Reading");
        prefs().edit().putString("token", token).commit();
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        finishTasks();

        ListView notes = list.findViewById(R.id.lista);
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertEquals(2, notes.getAdapter().getCount());
        View row = notes.getAdapter().getView(0, null, notes);
        assertEquals("Second", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Asked with ge=1 (no e-mail stored yet), the answer's e-mail is kept.
        assertEquals("kari@example.no", prefs().getString("email", null));

        list.findViewById(R.id.search2).performClick();
        // The search button shows a dialog with the query field, fetched here as the latest alert
        // dialog.
        android.app.AlertDialog search = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.txt_search)).setText(" ski ");
        // Only the first note matches " ski ": the match ignores case ("Skiing") and the result
        // line shows the query trimmed.
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        finishTasks();
        assertEquals(1, notes.getAdapter().getCount());
        // The result line is the count, the translated phrase, then the query in double quotes.
        assertEquals("1 " + text(R.string.results_matching) + " \"ski\"",
                ((TextView) list.findViewById(R.id.search_result)).getText().toString());
        // Clearing the search reloads both notes and hides the search bar again.
        click(list, R.id.clear_search);
        assertEquals(2, notes.getAdapter().getCount());
        assertEquals(View.GONE, list.findViewById(R.id.searchbar).getVisibility());

        // The tapped note opens in NoteActivity as the local row that holds it (rid = its id).
        String rid = server.notes("kari@example.no").get(0).get("rid");
        // Position 1 is the older note, because the list puts the newest first.
        shadowOf(notes).performItemClick(1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), open.getComponent().getClassName());
        DiaryDatabase db = DiaryDatabase.getInstance(context);
        // The intent carries only a local id; the database row under that id holds the title, the
        // server rid and, as the editor shows, the body.
        Map<String, String> note = db.getNote(open.getStringExtra("id"));
        assertEquals("First", note.get("title"));
        assertEquals(rid, note.get("rid"));
        Activity editor = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        assertEquals("First", ((EditText) editor.findViewById(R.id.title)).getText().toString());
        assertEquals("Skiing in March", ((EditText) editor.findViewById(R.id.body)).getText().toString());
        // A second tap on the same note yields the same local id again.
        shadowOf(notes).performItemClick(1);
        assertEquals(open.getStringExtra("id"), shadowOf(list).getNextStartedActivity().getStringExtra("id"));

        // The menu button shows a dialog whose settings item starts SettingsActivity.
        list.findViewById(R.id.menu).performClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        menu.findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings ends with 3 once the account is deleted: the list closes too.
        shadowOf(list).receiveResult(settings, 3, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void noteListReloadsWhenTheEditorReturnsAndOffersTheRatingAtFiveNotes() throws Exception {
        String token = server.addAccount("kari@example.no", "secret1");
        // Five notes are loaded before the editor is opened.
        for (int i = 1; i <= 5; i++) server.addNote("kari@example.no", "2026-03-0" + i, "Note " + i, "");
        prefs().edit().putString("token", token).commit();
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        finishTasks();
        list.findViewById(R.id.add2).performClick();
        // A sixth note appears on the server while the editor is open, as if it had been saved
        // there.
        server.addNote("kari@example.no", "2026-03-06", "Note 6", "");
        // Even a cancelled return from the editor starts the rating screen and reloads the list.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(RatingActivity.class, next(list));
        // The reload's request runs only now, after which the sixth note is listed.
        finishTasks();
        assertEquals(6, ((ListView) list.findViewById(R.id.lista)).getAdapter().getCount());
    }

    @Test
    public void noteListShowsAndOpensTheNotesOwnDate() throws Exception {
        prefs().edit().putString("token", server.addAccount("kari@example.no", "secret1")).commit();
        server.addNote("kari@example.no", "2024-03-05", "First", "");
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        finishTasks();
        ListView notes = list.findViewById(R.id.lista);
        // The day field shows the day of month of the note's own stored date, without a leading
        // zero.
        assertEquals("5", ((TextView) notes.getAdapter().getView(0, null, notes).findViewById(R.id.day)).getText().toString());
        shadowOf(notes).performItemClick(0);
        String id = shadowOf(list).getNextStartedActivity().getStringExtra("id");
        // The local row keeps the server's date text unchanged.
        assertEquals("2024-03-05", DiaryDatabase.getInstance(context).getNote(id).get("date"));
    }

    @Test
    public void noteListLogsOutOnNoDiaryAndFromTheMenu() throws Exception {
        // The server knows no diary for this token. The list shows a toast, removes both token and
        // pincode, and starts the login.
        prefs().edit().putString("token", "unknown").putString("pincode", "1234").putBoolean("remember", true).commit();
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        finishTasks();
        assertEquals(text(R.string.you_must_login), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, next(list));
        assertNull(prefs().getString("token", null));
        assertNull(prefs().getString("pincode", null));

        String token = server.addAccount("kari@example.no", "secret1");
        prefs().edit().putString("token", token).putString("email", "kari@example.no").commit();
        list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        finishTasks();
        // A known account with no notes shows the empty-diary view instead of the list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_diary).getVisibility());
        list.findViewById(R.id.empty_diary_button).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), add.getComponent().getClassName());
        // The empty-diary button starts the editor with no id extra, which is how a new note is
        // opened.
        assertFalse(add.hasExtra("id"));

        list.findViewById(R.id.menu).performClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Logging out from the menu removes the token but keeps the stored e-mail.
        menu.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class, next(list));
        assertNull(prefs().getString("token", null));
        assertEquals("kari@example.no", prefs().getString("email", null));
    }

    // ---- 5. pincode ----

    @Test
    public void setPincodeSetsAndRemovesIt() throws Exception {
        Activity set = Robolectric.buildActivity(SetPincodeActivity.class).setup().get();
        type(set, R.id.pincode, "1234");
        // Four digits are accepted: the code is stored and the success screen receives the
        // pincode_set title as an extra.
        click(set, R.id.ok);
        Intent done = shadowOf(set).getNextStartedActivity();
        assertEquals(text(R.string.pincode_set), done.getStringExtra("title"));
        assertEquals("1234", prefs().getString("pincode", null));
        // The success screen shows the title from its intent and a fixed instructions message.
        Activity success = Robolectric.buildActivity(SetPincodeSuccessActivity.class, done).setup().get();
        assertEquals(text(R.string.pincode_set), ((TextView) success.findViewById(R.id.title)).getText().toString());
        assertEquals(text(R.string.pincode_set_instructions),
                ((TextView) success.findViewById(R.id.message)).getText().toString());

        set = Robolectric.buildActivity(SetPincodeActivity.class).setup().get();
        // Reopening the screen prefills the stored code.
        assertEquals("1234", ((EditText) set.findViewById(R.id.pincode)).getText().toString());
        type(set, R.id.pincode, "12");
        click(set, R.id.ok);
        // Two digits are refused with the same error as an empty field.
        assertEquals(text(R.string.four_character_required), error(set, R.id.pincode));
        type(set, R.id.pincode, "");
        click(set, R.id.ok);
        // An empty field while a code is stored removes it and reports that as the title.
        assertEquals(text(R.string.pincode_removed), shadowOf(set).getNextStartedActivity().getStringExtra("title"));
        assertNull(prefs().getString("pincode", null));

        // With none stored, an empty code is refused.
        set = Robolectric.buildActivity(SetPincodeActivity.class).setup().get();
        // The field starts empty because nothing is stored now.
        click(set, R.id.ok);
        assertEquals(text(R.string.four_character_required), error(set, R.id.pincode));
        assertNull(shadowOf(set).getNextStartedActivity());
    }

    @Test
    public void pincodeUnlocksWithTheRightCodeAndLogsOutAfterThreeWrong() throws Exception {
        prefs().edit().putString("token", "t").putBoolean("remember", true).putString("pincode", "1234").commit();
        Activity lock = Robolectric.buildActivity(PincodeActivity.class).setup().get();
        type(lock, R.id.pincode, "123");
        click(lock, R.id.ok);
        // Three digits are refused before the code is compared; this screen's error string differs
        // from the set screen's.
        assertEquals(text(R.string.pincode_4_digit), error(lock, R.id.pincode));
        type(lock, R.id.pincode, "1234");
        click(lock, R.id.ok);
        assertEquals(NoteListActivity.class, next(lock));

        lock = Robolectric.buildActivity(PincodeActivity.class).setup().get();
        // The first two wrong codes show an error and keep the session.
        for (int i = 0; i < 2; i++) {
            type(lock, R.id.pincode, "4321");
            click(lock, R.id.ok);
            assertEquals(text(R.string.incorrect_pincode), error(lock, R.id.pincode));
            assertEquals("t", prefs().getString("token", null));
        }
        type(lock, R.id.pincode, "4321");
        // The third wrong code starts no screen: token and pincode are removed, OK is disabled and
        // the instructions are replaced with the logout message.
        click(lock, R.id.ok);
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertNull(prefs().getString("token", null));
        assertNull(prefs().getString("pincode", null));
        assertFalse(lock.findViewById(R.id.ok).isEnabled());
        assertEquals(text(R.string.wrong_pincode_logout),
                ((TextView) lock.findViewById(R.id.instructions)).getText().toString());
    }

    // ---- 6. backup ----

    @Test
    public void backupAsksTheServerAndShowsSuccess() throws Exception {
        String token = server.addAccount("kari@example.no", "secret1");
        prefs().edit().putString("token", token).putString("email", "kari@example.no").commit();
        Activity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // With no notes on the server, the screen shows the empty-diary toast and stays open.
        click(backup, R.id.ok);
        assertEquals(text(R.string.diary_is_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(backup.isFinishing());

        server.addNote("kari@example.no", "2026-03-01", "First", "Skiing");
        type(backup, R.id.mail, "copy@example.no");
        click(backup, R.id.ok);
        // After a note exists, the backup goes to the address typed in the field, not to the
        // stored e-mail.
        assertEquals(BackupSuccessActivity.class, next(backup));
        assertTrue(backup.isFinishing());
        assertEquals(1, server.backups().size());
        assertEquals("copy@example.no", server.backups().get(0).get("email"));

        // An unknown token takes the request as far as the server.
        prefs().edit().putString("token", "unknown").commit();
        backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        type(backup, R.id.mail, "kari@");
        click(backup, R.id.ok);
        // The mail is checked locally first: an address ending in @ is refused.
        assertEquals(text(R.string.invalid_email), error(backup, R.id.mail));
        type(backup, R.id.mail, "kari@example.no");
        click(backup, R.id.ok);
        // The server's refusal shows the database-error toast, and no second backup is recorded.
        assertEquals(text(R.string.database_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.backups().size());
    }

    // ---- 7. settings ----

    @Test
    public void settingsOpensEachScreenAndEndsAfterAccountDeletion() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each preference key is paired with the class its click must start; the key doubles as
        // the assertion message.
        String[][] screens = {
            {"set_pincode", SetPincodeActivity.class.getName()},
            {"change_password", ChangePasswordActivity.class.getName()},
            {"delete_account", DeleteAccountActivity.class.getName()},
            {"create_backup", BackupActivity.class.getName()},
            {"reminder", ReminderActivity.class.getName()},
            {"send_feedback", FeedbackActivity.class.getName()},
            {"about", AboutActivity.class.getName()},
        };
        for (String[] screen : screens) {
            Preference preference = settings.findPreference(screen[0]);
            // Calls the click listener directly, without a preference screen around it.
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            assertEquals(screen[0], screen[1], shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        Preference store = settings.findPreference("play_store");
        store.getOnPreferenceClickListener().onPreferenceClick(store);
        assertEquals("market://details?id=com.bratevan.diary", shadowOf(settings).getNextStartedActivity().getDataString());
        // No store app: the settings stay.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        store.getOnPreferenceClickListener().onPreferenceClick(store);
        assertFalse(settings.isFinishing());
        // Switched back off so that later starts in this test are recorded as usual.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // A result of 0 from the delete screen keeps settings open.
        shadowOf(settings).receiveResult(new Intent(settings, DeleteAccountActivity.class), 0, null);
        assertFalse(settings.isFinishing());
        shadowOf(settings).receiveResult(new Intent(settings, DeleteAccountActivity.class), 1, null);
        assertTrue(settings.isFinishing());
        // Result 1 finishes settings with NoteListActivity.DELETE, the code 3 that closes the list
        // in the list test.
        assertEquals(NoteListActivity.DELETE, shadowOf(settings).getResultCode());
    }

    // ---- 8. rating ----

    @Test
    public void ratingCountsItsStartAndOpensTheStore() throws Exception {
        Activity rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
        // Each creation of the rating screen raises the counter by one.
        assertEquals(1, prefs().getInt("rating_activity_starts", 0));
        rating.findViewById(R.id.not_now).performClick();
        assertTrue(rating.isFinishing());

        rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
        assertEquals(2, prefs().getInt("rating_activity_starts", 0));
        // Rating opens the store page, records the visit and closes the screen.
        rating.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=com.bratevan.diary", shadowOf(rating).getNextStartedActivity().getDataString());
        assertTrue(prefs().getBoolean("rating_visited", false));
        assertTrue(rating.isFinishing());

        // No store app: the screen closes as after the store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
        rating.findViewById(R.id.rate).performClick();
        assertTrue(rating.isFinishing());
    }

    // ---- 9. crash report ----

    @Test
    public void crashReportReachesTheServer() throws Exception {
        // The default handler ends the process: the report is in by then.
        int[] reportsAtTheEnd = {-1};
        // Installed before the activity is built, so the crash reporter chains onto this lambda.
        // The lambda stands for the process-ending default and records how many reports the server
        // held when it was reached.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reportsAtTheEnd[0] = server.crashReports().size());
        Robolectric.buildActivity(TosActivity.class).setup();
        // Calls the handler that is installed now, so the reporter runs before passing the
        // exception to the lambda.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // One report proves it reached the server before the chain went on to the default handler.
        assertEquals(1, reportsAtTheEnd[0]);
        List<Map<String, String>> reports = server.crashReports();
        assertEquals(1, reports.size());
        assertEquals("boom", reports.get(0).get("message"));
        // The stacktrace field begins with the exception's class name and message.
        assertTrue(reports.get(0).get("stacktrace").startsWith("java.lang.IllegalStateException: boom"));
    }
}
