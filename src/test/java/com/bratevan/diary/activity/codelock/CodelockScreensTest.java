/*
 * Drives the code lock screens through Robolectric against a local StubServer: setting up and
 * removing a code, unlocking, the two recovery routes, and the lock session that guards lockable
 * screens. The lock is either set up through CodelockSetup or placed in the store by
 * Fixtures.storeLock, which takes the code and a recovery email or null. Whether that email is
 * present decides which recovery screen the forgot button opens. AsyncTask work runs inline, but
 * the setting upload in the first test is polled for. Lockable screens read lock_session_end from
 * the store to decide whether to start the lock, and they extend that time when the lock screen
 * reports success.
 */
package com.bratevan.diary.activity.codelock;

import static com.bratevan.diary.Fixtures.assertScreen;
import static com.bratevan.diary.Fixtures.click;
import static com.bratevan.diary.Fixtures.store;
import static com.bratevan.diary.Fixtures.storeLock;
import static com.bratevan.diary.Fixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.password.change.PasswordChangeSuccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import base.Prefs;
import stubserver.StubServer;

/** The code lock screens of the base.* family and its lock session, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class CodelockScreensTest {

    /**
     * Application context, used to read the question array and the string resources the screens
     * are expected to show.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() {
        // AsyncTask work runs on the calling thread, so a click's server reply is handled before
        // the click returns.
        server = StubServer.start(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void setupStoresTheCodeAndQuestionAndRemovesThem() {
        // A server token is stored so that saving the lock can post its setting to the server.
        String token = server.addAccount("ann@example.com", "right1");
        store().edit().putString("token", token).commit();
        CodelockSetup setup = Robolectric.buildActivity(CodelockSetup.class).setup().get();
        type(setup, R.id.code, "1234");
        // The question button opens a dialog with a list. Item 1 is picked, and its text must then
        // appear on the button.
        setup.findViewById(R.id.recovery_question).performClick();
        ListView questions = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        questions.performItemClick(questions.getAdapter().getView(1, null, questions), 1, 0);
        String question = context.getResources().getStringArray(R.array.recovery_questions)[1];
        assertEquals(question, ((Button) setup.findViewById(R.id.recovery_question)).getText().toString());
        type(setup, R.id.answer, "Paris");
        // Saving opens the activated screen with code 21 and stores the code, the question text
        // and the answer.
        assertScreen(CodelockActivated.class, 21, click(setup, R.id.btn_save));
        assertEquals("1234", store().getString("codelock", null));
        assertEquals(question, store().getString("codelock_question", null));
        assertEquals("Paris", store().getString("codelock_answer", null));
        // The setting upload may arrive after the click has returned, so the test polls for up to
        // 100 rounds of 20 ms, about two seconds, idling the looper each round.
        for (int i = 0; i < 100 && server.records("setting").isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertEquals("codelock|recovery_email", server.records("setting").get(0).get("key"));

        // A reopened setup screen shows the stored code. Remove asks for confirmation, and the
        // positive button clears the code and answer and opens the deactivated screen with code
        // 22.
        setup = Robolectric.buildActivity(CodelockSetup.class).setup().get();
        assertEquals("1234", ((EditText) setup.findViewById(R.id.code)).getText().toString());
        setup.findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertScreen(CodelockDeactivated.class, 22, shadowOf(setup).getNextStartedActivityForResult());
        assertNull(store().getString("codelock", null));
        assertNull(store().getString("codelock_answer", null));
    }

    @Test
    public void theQuestionChosenSurvivesRecreation() {
        // The controller is kept so that the same activity can be recreated. The question picked
        // at index 3 must then still be the one saved.
        ActivityController<CodelockSetup> controller = Robolectric.buildActivity(CodelockSetup.class).setup();
        CodelockSetup setup = controller.get();
        setup.findViewById(R.id.recovery_question).performClick();
        ListView questions = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        questions.performItemClick(questions.getAdapter().getView(3, null, questions), 3, 0);
        ShadowDialog.getLatestDialog().dismiss();
        controller.recreate();
        setup = controller.get();
        type(setup, R.id.code, "1234");
        type(setup, R.id.answer, "Paris");
        assertScreen(CodelockActivated.class, 21, click(setup, R.id.btn_save));
        assertEquals(context.getResources().getStringArray(R.array.recovery_questions)[3], store().getString("codelock_question", null));
    }

    @Test
    public void setupRefusesAShortCodeOrNoQuestion() {
        CodelockSetup setup = Robolectric.buildActivity(CodelockSetup.class).setup().get();
        // A two-digit code starts no screen and sets the "Too short" error on the code field.
        type(setup, R.id.code, "12");
        type(setup, R.id.answer, "Paris");
        assertNull(click(setup, R.id.btn_save));
        assertEquals("Too short", ((EditText) setup.findViewById(R.id.code)).getError().toString());
        // A valid code with no question chosen still starts no screen. It shows a toast instead
        // and leaves the store without a code.
        type(setup, R.id.code, "1234");
        assertNull(click(setup, R.id.btn_save));
        assertEquals(context.getString(R.string.select_question), ShadowToast.getTextOfLatestToast());
        assertNull(store().getString("codelock", null));
    }

    @Test
    public void theRightCodeUnlocksAWrongOneIsRefusedAndBackLeaves() {
        // Stores code 1234 with no recovery email.
        storeLock("1234", null);
        ActivityController<Codelock> controller = Robolectric.buildActivity(Codelock.class).setup();
        Codelock lock = controller.get();
        // A wrong code sets the error, disables the unlock button and keeps the screen open.
        type(lock, R.id.code, "9999");
        lock.findViewById(R.id.unlock).performClick();
        assertEquals(context.getString(R.string.incorrect_code), ((EditText) lock.findViewById(R.id.code)).getError().toString());
        assertFalse(lock.findViewById(R.id.unlock).isEnabled());
        assertFalse(lock.isFinishing());
        // Advancing the main looper by three seconds re-enables the button.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(lock.findViewById(R.id.unlock).isEnabled());

        // The right code surrounded by spaces is accepted and finishes the lock with RESULT_OK.
        type(lock, R.id.code, " 1234 ");
        lock.findViewById(R.id.unlock).performClick();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        lock = Robolectric.buildActivity(Codelock.class).setup().get();
        // Back leaves the lock with RESULT_CANCELED rather than unlocking it.
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
    }

    @Test
    public void forgotOpensTheEmailOrTheQuestionRecovery() {
        // With a recovery email the forgot button opens ForgotCode1, and without one it opens
        // ForgotCode2. Both use request code 23.
        storeLock("1234", "ann@example.com");
        Codelock lock = Robolectric.buildActivity(Codelock.class).setup().get();
        assertScreen(ForgotCode1.class, 23, click(lock, R.id.forgot));
        storeLock("1234", null);
        lock = Robolectric.buildActivity(Codelock.class).setup().get();
        assertScreen(ForgotCode2.class, 23, click(lock, R.id.forgot));
    }

    @Test
    public void forgotFollowsAQuestionLockThatReplacedAnEmailLock() {
        storeLock("1234", "ann@example.com");
        // Setting a question-based lock over an email lock must move the forgot route to the
        // question screen.
        new Prefs(context).setCodelock("1234", "In which city were you born?", "Paris");
        assertScreen(ForgotCode2.class, 23, click(Robolectric.buildActivity(Codelock.class).setup().get(), R.id.forgot));
    }

    @Test
    public void bothEmailRecoveriesPostTheCodeAndShowTheDoneScreen() {
        storeLock("1234", "ann@example.com");
        // The subtitle shows the stored recovery email, and the action posts a code recovery
        // request and opens the done screen with code 24.
        ForgotCode1 forgot = Robolectric.buildActivity(ForgotCode1.class).setup().get();
        assertEquals("ann@example.com", ((TextView) forgot.findViewById(R.id.subtitle)).getText().toString());
        assertScreen(CodelockRecoverDone.class, 24, click(forgot, R.id.action));
        CodelockRecover recover = Robolectric.buildActivity(CodelockRecover.class).setup().get();
        assertScreen(CodelockRecoverDone.class, 24, click(recover, R.id.action));
        // Both recovery screens post to coderecovery, so there are two records. The second carries
        // the email and the code.
        assertEquals(2, server.records("coderecovery").size());
        assertEquals("ann@example.com", server.records("coderecovery").get(1).get("email"));
        assertEquals("1234", server.records("coderecovery").get(1).get("code"));
        // Coming back from the done screen closes the recovery screen.
        shadowOf(recover).receiveResult(new Intent(recover, CodelockRecoverDone.class), Activity.RESULT_CANCELED, null);
        assertTrue(recover.isFinishing());

        CodelockRecoverDone done = Robolectric.buildActivity(CodelockRecoverDone.class).setup().get();
        assertEquals("ann@example.com", ((TextView) done.findViewById(R.id.subtitle)).getText().toString());

        // An email the server rejects starts no screen and shows a toast containing the server's
        // error key. Maintenance mode then opens the maintenance screen with code 82.
        storeLock("1234", "not-an-email");
        forgot = Robolectric.buildActivity(ForgotCode1.class).setup().get();
        assertNull(click(forgot, R.id.action));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("email_invalid_error"));
        server.maintenance = true;
        assertScreen(com.bratevan.diary.activity.error.MaintenanceModeError.class, 82, click(forgot, R.id.action));
    }

    @Test
    public void theRightAnswerShowsTheCode() {
        storeLock("1234", null);
        ForgotCode2 forgot = Robolectric.buildActivity(ForgotCode2.class).setup().get();
        // The question is read from the lock that storeLock placed in the store.
        assertEquals("In which city were you born?", ((TextView) forgot.findViewById(R.id.question)).getText().toString());
        // A wrong answer sets the incorrect error on the answer field.
        type(forgot, R.id.answer, "london");
        forgot.findViewById(R.id.ok).performClick();
        assertEquals(context.getString(R.string.incorrect), ((EditText) forgot.findViewById(R.id.answer)).getError().toString());
        // An answer in lower case with surrounding spaces is accepted, and the toast reveals the
        // code.
        type(forgot, R.id.answer, " paris ");
        forgot.findViewById(R.id.ok).performClick();
        assertEquals(context.getString(R.string.your_code_is) + " 1234", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLockableScreenShowsTheLockOnceTheSessionRanOut() {
        storeLock("1234", null);
        Intent lockable = new Intent(context, PasswordChangeSuccess.class).putExtra("lockable", true);
        // While the session end is 60 s in the future, a lockable screen starts no lock.
        store().edit().putLong("lock_session_end", System.currentTimeMillis() + 60000).commit();
        PasswordChangeSuccess screen = Robolectric.buildActivity(PasswordChangeSuccess.class, lockable).setup().get();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Once the session has ended, a screen opened without the lockable extra still starts no
        // lock.
        store().edit().putLong("lock_session_end", 0).commit();
        PasswordChangeSuccess plain = Robolectric.buildActivity(PasswordChangeSuccess.class).setup().get();
        assertNull(shadowOf(plain).getNextStartedActivityForResult());

        // A lockable screen after the session has ended starts Codelock. An OK result keeps the
        // screen open and pushes the session end into the future.
        screen = Robolectric.buildActivity(PasswordChangeSuccess.class, lockable).setup().get();
        ShadowActivity.IntentForResult lock = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Codelock.class.getName(), lock.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(lock.intent, Activity.RESULT_OK, null);
        assertFalse(screen.isFinishing());
        assertTrue(store().getLong("lock_session_end", 0) > System.currentTimeMillis());

        // Cancelling the lock closes the lockable screen behind it.
        store().edit().putLong("lock_session_end", 0).commit();
        screen = Robolectric.buildActivity(PasswordChangeSuccess.class, lockable).setup().get();
        lock = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(lock.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }
}
