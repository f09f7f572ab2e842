/*
 * Robolectric tests of the lock screens and the lock session they share through preferences. A
 * StubServer is started before each test and stopped after it, and the legacy email recovery posts
 * to it. Fixtures.storeLock seeds a code with an optional email, and type fills a field, so a test
 * can start each screen in a known state. State written by one screen, such as codelock or
 * lock_session_end, is read by the next screen built within the same test. latestDialog idles the
 * main looper first, because dialogs appear only after posted work runs.
 */
package com.bratevan.diary.activity;

import static com.bratevan.diary.Fixtures.store;
import static com.bratevan.diary.Fixtures.storeLock;
import static com.bratevan.diary.Fixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.sign_in.AccountSignIn;
import com.bratevan.diary.activity.account.signup.AccountSignUp;
import com.bratevan.diary.activity.premium.PremiumCancel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The lock screens on activity.BaseActivity and h1.BillingActivity, and their lock session. */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {

    /**
     * Application context, used for string resources and the connectivity service.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One stub server per test. Its records are read to check what recovery sent.
     */
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs pending main-thread work so the dialog just requested is showing. It casts to the
     * androidx AlertDialog, which these screens are expected to use.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void lockSetupStoresTheCodeWithItsQuestionAndRemovesIt() {
        LockSetupActivity setup = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
        type(setup, R.id.code, "4321");
        setup.findViewById(R.id.question).performClick();
        ListView questions = latestDialog().getListView();
        // Position 2 selects the third entry of recovery_questions, which then shows as the
        // question text.
        questions.performItemClick(questions.getChildAt(0), 2, 2);
        ShadowLooper.idleMainLooper();
        String question = context.getResources().getStringArray(R.array.recovery_questions)[2];
        assertEquals(question, ((TextView) setup.findViewById(R.id.question)).getText().toString());
        type(setup, R.id.answer, "Smith");
        // Saving stores code, question and answer together under codelock keys. Only the
        // confirmation's positive button finishes the screen.
        setup.findViewById(R.id.save).performClick();
        assertEquals("4321", store().getString("codelock", null));
        assertEquals(question, store().getString("codelock_question", null));
        assertEquals("Smith", store().getString("codelock_answer", null));
        AlertDialog done = latestDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(setup.isFinishing());

        setup = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
        // Reopening setup prefills the stored code. Remove, once confirmed, clears codelock and
        // reports codelock_deactivated.
        assertEquals("4321", ((EditText) setup.findViewById(R.id.code)).getText().toString());
        setup.findViewById(R.id.remove).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(store().getString("codelock", null));
        assertEquals(context.getString(R.string.codelock_deactivated), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void lockSetupRefusesAShortAnswer() {
        LockSetupActivity setup = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
        type(setup, R.id.code, "123");
        setup.findViewById(R.id.save).performClick();
        // A three-digit code is refused on the field with too_short.
        assertEquals(context.getString(R.string.too_short), ((EditText) setup.findViewById(R.id.code)).getError().toString());
        type(setup, R.id.code, "1234");
        setup.findViewById(R.id.save).performClick();
        // A long enough code without a chosen question is refused by toast, and nothing is stored.
        assertEquals(context.getString(R.string.select_question), ShadowToast.getTextOfLatestToast());
        assertNull(store().getString("codelock", null));
    }

    @Test
    public void lockActivityUnlocksOnTheRightCodeAndBackClosesTheTask() {
        // Seeds code 4321 with no email, so recovery uses the question path.
        storeLock("4321", null);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        type(lock, R.id.code, "1111");
        lock.findViewById(R.id.unlock).performClick();
        assertEquals(context.getString(R.string.incorrect_code), ((EditText) lock.findViewById(R.id.code)).getError().toString());
        // A wrong code disables unlock. Within 3000 ms of looper time it is enabled again.
        assertFalse(lock.findViewById(R.id.unlock).isEnabled());
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertTrue(lock.findViewById(R.id.unlock).isEnabled());
        type(lock, R.id.code, "4321");
        lock.findViewById(R.id.unlock).performClick();
        assertTrue(lock.isFinishing());

        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // Back on the lock screen finishes it rather than letting the locked screen show.
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void forgotOpensTheLegacyEmailRecoveryOrTheQuestion() {
        storeLock("4321", "ann@example.com");
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        lock.findViewById(R.id.forgot).performClick();
        // With an email stored, forgot opens the legacy email recovery.
        assertEquals(LegacyLockRecoverActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());

        LegacyLockRecoverActivity recover = Robolectric.buildActivity(LegacyLockRecoverActivity.class).setup().get();
        assertEquals("ann@example.com", ((TextView) recover.findViewById(R.id.subtitle)).getText().toString());
        recover.findViewById(R.id.btn_create).performClick();
        // Recovery contacts the server in the background. This polls up to 200 times at 20 ms,
        // idling the looper, until the screen finishes.
        for (int i = 0; i < 200 && !recover.isFinishing(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            ShadowLooper.idleMainLooper();
        }
        assertTrue(recover.isFinishing());
        assertEquals(context.getString(R.string.check_your_email), ShadowToast.getTextOfLatestToast());
        // The server received the stored code and email in a coderecovery record.
        assertEquals("4321", server.records("coderecovery").get(0).get("code"));
        assertEquals("ann@example.com", server.records("coderecovery").get(0).get("email"));

        storeLock("4321", null);
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        lock.findViewById(R.id.forgot).performClick();
        // Without an email, forgot opens the question screen instead.
        assertEquals(ForgotCodeActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        ForgotCodeActivity forgot = Robolectric.buildActivity(ForgotCodeActivity.class).setup().get();
        type(forgot, R.id.answer, "Rome");
        forgot.findViewById(R.id.ok).performClick();
        // A wrong answer marks the field with incorrect.
        assertEquals(context.getString(R.string.incorrect), ((EditText) forgot.findViewById(R.id.answer)).getError().toString());
        // "PARIS" is accepted, and the code is shown in a toast after your_code.
        type(forgot, R.id.answer, "PARIS");
        forgot.findViewById(R.id.ok).performClick();
        assertEquals(context.getString(R.string.your_code) + " 4321", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumShowsThePriceAndThePurchaseEndsUnpaid() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertEquals("$2.99", ((TextView) premium.findViewById(R.id.price)).getText().toString());
        premium.findViewById(R.id.purchase).performClick();
        assertEquals(PremiumCancel.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
        assertFalse(store().getBoolean("premium", false));
        // After the purchase flow, the lock session end lies more than 200,000 ms ahead.
        assertTrue(store().getLong("lock_session_end", 0) > System.currentTimeMillis() + 200_000);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network, purchase only toasts and starts nothing.
        premium.findViewById(R.id.purchase).performClick();
        assertEquals(context.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(premium).getNextStartedActivity());
    }

    @Test
    public void interimOpensSignUpAndSignIn() {
        InterimActivity interim = Robolectric.buildActivity(InterimActivity.class).setup().get();
        interim.findViewById(R.id.signup).performClick();
        assertEquals(AccountSignUp.class.getName(), shadowOf(interim).getNextStartedActivity().getComponent().getClassName());
        interim.findViewById(R.id.login).performClick();
        assertEquals(AccountSignIn.class.getName(), shadowOf(interim).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interimClosesOnceSignInCompletes() {
        InterimActivity interim = Robolectric.buildActivity(InterimActivity.class).setup().get();
        interim.findViewById(R.id.login).performClick();
        // RESULT_OK from sign-in, even with null data, finishes the interim screen.
        shadowOf(interim).receiveResult(shadowOf(interim).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(interim.isFinishing());
    }

    @Test
    public void aLockableScreenOfThisFamilyShowsLockActivityOnceTheSessionRanOut() {
        storeLock("4321", null);
        Intent lockable = new Intent(context, InterimActivity.class).putExtra("lockable", true);
        // Without the lockable extra, no lock screen opens despite a stored code.
        InterimActivity plain = Robolectric.buildActivity(InterimActivity.class).setup().get();
        assertNull(shadowOf(plain).getNextStartedActivity());
        InterimActivity screen = Robolectric.buildActivity(InterimActivity.class, lockable).setup().get();
        Intent lock = shadowOf(screen).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        // Even a canceled lock result leaves lock_session_end in the future. A lockable screen
        // built next, while that session lasts, starts nothing.
        shadowOf(screen).receiveResult(lock, Activity.RESULT_CANCELED, null);
        assertTrue(store().getLong("lock_session_end", 0) > System.currentTimeMillis());
        screen = Robolectric.buildActivity(InterimActivity.class, lockable).setup().get();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
