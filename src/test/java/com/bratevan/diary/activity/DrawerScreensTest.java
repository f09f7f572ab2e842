/*
 * Drives each drawer screen under Robolectric, started as the drawer starts it. Each test checks
 * what the screen writes to the "diary" shared preferences, which activity it starts, which toast
 * or dialog it shows, and what it posts to a StubServer. setUp takes the application context and
 * preferences, resets BillingStore and starts a new server. tearDown stops the server and resets
 * BillingStore again, so every test begins with empty billing state and its own server. Screens
 * whose work runs on background threads are awaited with waitUntil, which idles the main looper
 * between polls until the awaited view state or server record appears.
 */
package com.bratevan.diary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.bratevan.diary.R;
import com.bratevan.diary.core.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The drawer's screens, each started as MainActivity's drawer starts it. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * Product id that the premium screen is expected to price, send as pid in iab/request and
     * later find in the billing inventory.
     */
    private static final String SKU = "com.writediary.premium";

    /**
     * State rebuilt in setUp: the application context, its "diary" preferences that the screens
     * read and write, and the stub server whose records the tests inspect.
     */
    private Context context;
    private SharedPreferences store;
    private StubServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = context.getSharedPreferences("diary", Context.MODE_PRIVATE);
        // The reset runs before each test, so a purchase or price set by an earlier test cannot
        // reach this one; tearDown repeats it.
        BillingStore.reset();
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        // Stops whichever server the test left in the field;
        // feedbackNeedsTextAndReportsServerErrors swaps in a new one mid-test, so that one is
        // stopped here.
        server.stop();
        BillingStore.reset();
    }

    // ---- helpers ----

    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the returned controller holds a resumed, laid-out screen; the explicit Intent names the
        // class as the drawer's launch does.
        return Robolectric.buildActivity(cls, new Intent(context, cls)).setup();
    }

    /** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
    private static void waitUntil(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time, because the awaited work runs on real
        // threads rather than on the paused main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the callbacks that background work posts back, such as onPostExecute,
            // which is usually where the awaited state changes; the 20 ms sleep gives the worker
            // thread time between polls.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting the loop spin on without
                // sleeping.
                throw new AssertionError(e);
            }
        }
    }

    private static String toast() {
        // Only the most recent toast's text is returned, so a check made after several toasts sees
        // just the last one.
        return ShadowToast.getTextOfLatestToast();
    }

    private String str(int resId) {
        return context.getString(resId);
    }

    /** A code lock is set and its session is open, as after unlocking. */
    private void setUnlockedCode(String code, String email) {
        // The session end is set a minute ahead, so a screen opened within the test passes the
        // lock check without starting the code screen.
        AppPreferences prefs = new AppPreferences(context);
        prefs.setCodelock(code);
        prefs.setCodelockEmail(email);
        prefs.setLockSessionEnd(System.currentTimeMillis() + 60000);
    }

    private static void clickDialogButton(int which) {
        // Expects the latest dialog to be an android.app.AlertDialog; a null here means the
        // expected confirmation never appeared. Idling after the click lets work posted by the
        // button's handler finish before the caller asserts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    // ---- 1. premium ----

    @Test
    public void premiumShowsPriceBuysUnpaidAndReportsATestPurchase() {
        // An account token that every later step asserts unchanged, showing that neither the
        // unpaid nor the successful flow clears or replaces it.
        store.edit().putString("token", "account-token").commit();
        ActivityController<InAppBillingActivity> c = open(InAppBillingActivity.class);
        InAppBillingActivity a = c.get();
        // 800 ms of looper time lets the screen load the price from BillingStore before the price
        // view is read.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        TextView price = a.findViewById(R.id.price);
        assertEquals(BillingStore.getPrice(SKU), price.getText().toString());

        // The store answers unpaid: iab/request is posted, the flow ends cancelled, nothing stored.
        a.findViewById(R.id.purchase).performClick();
        // The purchase button comes back enabled when the unpaid flow ends, which marks the
        // request as finished.
        waitUntil(() -> a.findViewById(R.id.purchase).isEnabled());
        ShadowLooper.idleMainLooper();
        // One iab_request record carrying the SKU as pid, and an empty report list, show that the
        // request was posted but an unpaid answer reports nothing.
        assertEquals(1, server.records("iab_request").size());
        assertEquals(SKU, server.records("iab_request").get(0).get("pid"));
        assertEquals("account-token", store.getString("token", null));
        assertTrue(server.iabReports().isEmpty());
        assertFalse(a.isFinishing());

        // A test's own purchase goes through: the order is stored, reported and announced.
        BillingStore.testPurchase(SKU);
        // With testPurchase set, this second click completes the purchase and the screen finishes
        // itself.
        a.findViewById(R.id.purchase).performClick();
        waitUntil(a::isFinishing);
        // The screen is destroyed before waiting, so the report must still reach the server after
        // the activity is gone.
        c.pause().stop().destroy();
        waitUntil(() -> server.iabReports().size() == 1);
        Map<String, String> report = server.iabReports().get(0);
        String orderId = store.getString(AppPreferences.PREMIUM_ORDER, null);
        // The test expects order ids to start with "GPA."; the rest varies, so the stored id is
        // compared with the reported one rather than with a literal.
        assertTrue(orderId.startsWith("GPA."));
        assertEquals("account-token", store.getString("token", null));
        assertEquals(orderId, report.get("order_id"));
        assertEquals("1", report.get("success"));
        // The report's rpayload must equal the payload of the second iab_request record, tying the
        // report to the successful request and not to the unpaid first one.
        assertEquals(server.records("iab_request").get(1).get("payload"), report.get("rpayload"));
        assertEquals(str(R.string.premium_activated), toast());

        // The list's premium branch runs: no premium item, the crown shows.
        MainActivity main = open(MainActivity.class).get();
        // 4000 ms of looper time covers MainActivity's startup work before the drawer menu and the
        // crown are inspected.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertFalse(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_premium).isVisible());
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.premium_crown).getVisibility());

        // Opened again, the screen finds the purchase in the store's inventory.
        store.edit().remove(AppPreferences.PREMIUM_ORDER).commit();
        // With the stored order removed, the reopened screen must restore it from the inventory
        // and finish at once; the report count staying at 1 shows that a restored purchase is not
        // reported again.
        InAppBillingActivity again = open(InAppBillingActivity.class).get();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertTrue(again.isFinishing());
        assertEquals(orderId, store.getString(AppPreferences.PREMIUM_ORDER, null));
        assertEquals("account-token", store.getString("token", null));
        assertEquals(1, server.iabReports().size());
    }

    // ---- 2. setting a code lock ----

    @Test
    public void codelockSetupSavesOpensActivatedAndRemoves() {
        ActivityController<CodelockSetupActivity> c = open(CodelockSetupActivity.class);
        CodelockSetupActivity a = c.get();
        // Remove stays hidden while no code is stored.
        assertEquals(android.view.View.GONE, a.findViewById(R.id.remove).getVisibility());
        ((EditText) a.findViewById(R.id.code)).setText("4711");
        ((EditText) a.findViewById(R.id.email)).setText("me@example.com");
        ((EditText) a.findViewById(R.id.email2)).setText("me@example.com");
        // default_view is the save action; a code with two matching emails stores both values,
        // starts the activated screen and finishes the setup.
        a.findViewById(R.id.default_view).performClick();

        assertEquals("4711", store.getString("codelock", null));
        assertEquals("me@example.com", store.getString("codelock_email", null));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CodelockActivatedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();

        // The activated screen names the recovery email just stored.
        CodelockActivatedActivity activated = Robolectric.buildActivity(CodelockActivatedActivity.class, next).setup().get();
        // The activated screen, built from the very Intent the setup started, names the email just
        // stored in its instructions.
        assertTrue(((TextView) activated.findViewById(R.id.instructions)).getText().toString().contains("me@example.com"));

        // Remove (shown now that a code is set) clears the code and its email after a confirmation.
        CodelockSetupActivity again = open(CodelockSetupActivity.class).get();
        // Reopened with a code stored, the setup starts no other screen and prefills the stored
        // code.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("4711", ((EditText) again.findViewById(R.id.code)).getText().toString());
        again.findViewById(R.id.remove).performClick();
        // Confirming removal deletes both preference keys, shows the deactivated toast and
        // finishes the screen.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(store.getString("codelock", null));
        assertNull(store.getString("codelock_email", null));
        assertEquals(str(R.string.codelock_deactivated), toast());
        assertTrue(again.isFinishing());
    }

    @Test
    public void codelockSetupValidatesCodeEmailAndConfirmation() {
        CodelockSetupActivity a = open(CodelockSetupActivity.class).get();
        EditText code = a.findViewById(R.id.code);
        EditText email = a.findViewById(R.id.email);
        EditText email2 = a.findViewById(R.id.email2);

        // With every field empty the code is checked first, giving both a toast and an error on
        // the code field.
        a.findViewById(R.id.default_view).performClick();
        assertEquals(str(R.string.mandatory), toast());
        assertEquals(str(R.string.mandatory), code.getError().toString());

        // A two-digit code passes, so the failure that follows comes from "me@x", which the screen
        // rejects as an invalid email.
        code.setText("12");
        email.setText("me@x");
        a.findViewById(R.id.default_view).performClick();
        assertEquals(str(R.string.invalid_email), toast());

        email.setText("me@example.com");
        email2.setText("you@example.com");
        a.findViewById(R.id.default_view).performClick();
        assertEquals(str(R.string.does_not_match), toast());
        // A differing confirmation sets the error on the second email field.
        assertEquals(str(R.string.does_not_match), email2.getError().toString());

        // None of the three failed saves stored a code, started a screen or closed the setup.
        assertNull(store.getString("codelock", null));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        // Leaving with unsaved values asks first; "no" leaves without storing.
        a.onBackPressed();
        // The negative button answers the leave-without-saving question: the screen finishes and
        // still nothing is stored.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertNull(store.getString("codelock", null));
    }

    // ---- 3. the lock ----

    @Test
    public void lockUnlocksWithTheCodeAndRecoversItByEmail() {
        new AppPreferences(context).setCodelock("4711");
        new AppPreferences(context).setCodelockEmail("me@example.com");

        // A screen that resumes with a code set and no open session asks for the code.
        ActivityController<AboutActivity> about = open(AboutActivity.class);
        // With a code and no open session, the first activity AboutActivity starts on resume is
        // the lock; this Intent is reused below to build lock screens and to deliver results.
        Intent lockIntent = shadowOf(about.get()).getNextStartedActivity();
        assertEquals(CodelockActivity.class.getName(), lockIntent.getComponent().getClassName());

        CodelockActivity lock = Robolectric.buildActivity(CodelockActivity.class, lockIntent).setup().get();
        EditText code = lock.findViewById(R.id.code);
        code.setText("1234");
        // A wrong code submitted with Done leaves the lock open.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(lock.isFinishing());
        // The right code unlocks on the text change alone, without Done, and the lock finishes
        // with RESULT_OK.
        code.setText("4711");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // After RESULT_OK arrives, pausing and resuming must neither start a second lock nor close
        // the screen.
        shadowOf(about.get()).receiveResult(lockIntent, Activity.RESULT_OK, null);
        about.pause().resume();
        assertFalse(about.get().isFinishing());
        assertNull(shadowOf(about.get()).getNextStartedActivity());

        // "Forgot" sends the stored code to the stored email.
        CodelockActivity lock2 = Robolectric.buildActivity(CodelockActivity.class, lockIntent).setup().get();
        lock2.findViewById(R.id.forgot).performClick();
        Intent recoveryIntent = shadowOf(lock2).getNextStartedActivity();
        assertEquals(CodelockRecoveryActivity.class.getName(), recoveryIntent.getComponent().getClassName());
        CodelockRecoveryActivity recovery = Robolectric.buildActivity(CodelockRecoveryActivity.class, recoveryIntent).setup().get();
        assertTrue(((TextView) recovery.findViewById(R.id.instructions)).getText().toString().contains("me@example.com"));
        // Sending runs off the main thread; the recovery screen finishes only after the server has
        // recorded one recovery carrying the stored email and code.
        recovery.findViewById(R.id.default_view).performClick();
        waitUntil(recovery::isFinishing);
        List<Map<String, String>> sent = server.codeRecoveries();
        assertEquals(1, sent.size());
        assertEquals("me@example.com", sent.get(0).get("email"));
        assertEquals("4711", sent.get(0).get("code"));
        Intent success = shadowOf(recovery).getNextStartedActivity();
        assertEquals(CodelockRecoverySuccessActivity.class.getName(), success.getComponent().getClassName());
        CodelockRecoverySuccessActivity done = Robolectric.buildActivity(CodelockRecoverySuccessActivity.class, success).setup().get();
        // Close on the success screen only finishes it.
        done.findViewById(R.id.close).performClick();
        assertTrue(done.isFinishing());
    }

    @Test
    public void theLockCoversTheNoteEditor() {
        new AppPreferences(context).setCodelock("4711");
        NoteActivity note = open(NoteActivity.class).get();
        // The note editor follows the same rule: with a code and no session, its first started
        // activity is the lock.
        assertEquals(CodelockActivity.class.getName(), shadowOf(note).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unlockingKeepsTheScreenUnderTheLockOpen() {
        new AppPreferences(context).setCodelock("4711");
        CloudOptionsActivity options = open(CloudOptionsActivity.class).get();
        Intent lockIntent = shadowOf(options).getNextStartedActivity();
        // RESULT_OK from the lock leaves the options screen open.
        shadowOf(options).receiveResult(lockIntent, Activity.RESULT_OK, null);
        assertFalse(options.isFinishing());
    }

    @Test
    public void codelockRecoveryWithoutAnEmailReportsTheServerError() {
        new AppPreferences(context).setCodelock("4711");
        CodelockRecoveryActivity a = open(CodelockRecoveryActivity.class).get();
        // With a code but no recovery email, the instructions show "[email]" where the address
        // would be.
        assertTrue(((TextView) a.findViewById(R.id.instructions)).getText().toString().contains("[email]"));
        a.findViewById(R.id.default_view).performClick();
        // The send button becoming VISIBLE again marks the end of the failed request; the screen
        // stays open, starts nothing, and the server recorded no recovery.
        waitUntil(() -> a.findViewById(R.id.default_view).getVisibility() == android.view.View.VISIBLE);
        assertEquals(str(R.string.an_error_occurred), toast());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(server.codeRecoveries().isEmpty());
    }

    @Test
    public void lockSessionRule() {
        AppPreferences prefs = new AppPreferences(context);

        // No code: no lock.
        ActivityController<ReminderActivity> c = open(ReminderActivity.class);
        // No code is stored, so no lock is started.
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // A code within an open session: no lock; leaving a screen keeps the session open a while.
        setUnlockedCode("4711", "me@example.com");
        // The session is cut to one second so the next checks can show that pausing extends it.
        prefs.setLockSessionEnd(System.currentTimeMillis() + 1000);
        c = open(ReminderActivity.class);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.pause();
        // Pausing moved the session end more than 20 seconds past now, far beyond the one second
        // set above.
        assertTrue(prefs.getLockSessionEnd() > System.currentTimeMillis() + 20000);
        c.resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // A new start of the app ends the session: the next screen asks, once.
        c.pause().stop().destroy();
        // refreshSession acts as a new start of the app; the session then counts as ended even
        // though pausing had extended it.
        prefs.refreshSession();
        c = open(ReminderActivity.class);
        Intent lock = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(CodelockActivity.class.getName(), lock.getComponent().getClassName());
        c.pause();
        // Pausing while the lock is pending does not extend the session; its end stays in the
        // past.
        assertTrue(prefs.getLockSessionEnd() < System.currentTimeMillis());
        c.resume();
        // Resuming again starts no second lock, so the code is asked for once.
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // Leaving the lock without the code closes the screen behind it.
        shadowOf(c.get()).receiveResult(lock, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED from the lock finishes the screen it covered.
        assertTrue(c.get().isFinishing());

        // A session that ran out asks again.
        prefs.setLockSessionEnd(System.currentTimeMillis() - 1);
        // A session end one millisecond in the past counts as expired for FeedbackActivity too.
        ActivityController<FeedbackActivity> f = open(FeedbackActivity.class);
        assertEquals(CodelockActivity.class.getName(),
                shadowOf(f.get()).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 4. reminder ----

    @Test
    public void reminderStoresTheIntervalAndSchedulesOrCancelsTheAlarm() {
        ReminderActivity a = open(ReminderActivity.class).get();
        SeekBar bar = a.findViewById(R.id.seek_bar);
        // The listener is called by hand after each setProgress, as the end of a user's drag would
        // call it.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        bar.setProgress(3);
        listener.onStopTrackingTouch(bar);
        // Progress 3 stores 3 days, labels the text "Every 3 days" and schedules a repeating alarm
        // of 3 × INTERVAL_DAY, that is 259,200,000 ms, aimed at the notification receiver.
        assertEquals(3, store.getInt("reminder_days", -1));
        assertEquals("Every 3 days", ((TextView) a.findViewById(R.id.txt)).getText().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals("com.bratevan.diary.receiver.NotificationReceiver",
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        bar.setProgress(0);
        listener.onStopTrackingTouch(bar);
        // Progress 0 stores 0 and shows the no-reminder text; no alarm is left scheduled, so the
        // earlier one was cancelled.
        assertEquals(0, store.getInt("reminder_days", -1));
        assertEquals(str(R.string.no_reminder), ((TextView) a.findViewById(R.id.txt)).getText().toString());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    // ---- 5. feedback ----

    @Test
    public void feedbackIsPostedAndStored() {
        // The recovery email stored under codelock_email is sent as rmail along with the feedback.
        store.edit().putString("codelock_email", "me@example.com").commit();
        FeedbackActivity a = open(FeedbackActivity.class).get();
        ((EditText) a.findViewById(R.id.feedback)).setText("Nice app & more, 100%");
        // The text contains "&", "%" and a comma and must reach the server unchanged, so the post
        // encodes it correctly.
        a.findViewById(R.id.default_view).performClick();
        waitUntil(a::isFinishing);
        assertEquals(str(R.string.feedback_sent), toast());
        List<Map<String, String>> sent = server.feedback();
        assertEquals(1, sent.size());
        assertEquals("Nice app & more, 100%", sent.get(0).get("text"));
        assertEquals("me@example.com", sent.get(0).get("rmail"));
    }

    @Test
    public void feedbackNeedsTextAndReportsServerErrors() {
        FeedbackActivity a = open(FeedbackActivity.class).get();
        EditText text = a.findViewById(R.id.feedback);
        // Text of spaces only counts as empty.
        text.setText("   ");
        a.findViewById(R.id.default_view).performClick();
        assertEquals(str(R.string.mandatory), toast());
        assertEquals(str(R.string.mandatory), text.getError().toString());

        // With maintenance set on the server, the screen shows the generic error toast and brings
        // the send button back.
        server.maintenance = true;
        text.setText("Hello");
        a.findViewById(R.id.default_view).performClick();
        waitUntil(() -> a.findViewById(R.id.default_view).getVisibility() == android.view.View.VISIBLE);
        assertEquals(str(R.string.an_error_occurred), toast());

        // With the server stopped the connection itself fails, which gives a different toast than
        // a server error.
        server.stop();
        a.findViewById(R.id.default_view).performClick();
        waitUntil(() -> a.findViewById(R.id.default_view).getVisibility() == android.view.View.VISIBLE);
        assertEquals(str(R.string.could_not_connect_to_server), toast());
        assertFalse(a.isFinishing());
        // A new server replaces the stopped one so tearDown has one to stop; it has recorded no
        // feedback.
        server = StubServer.start(0);
        assertTrue(server.feedback().isEmpty());
    }

    // ---- 6. rating ----

    @Test
    public void rateOpensTheStoreListingOrFeedback() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bratevan.diary"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        // Registers a resolver for the market URI, so the happy button finds a store app to open.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(market, info);

        RateAndReviewActivity a = open(RateAndReviewActivity.class).get();
        // Happy starts the market Intent, marks the app as rated and finishes.
        a.findViewById(R.id.happy).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(market.getData(), started.getData());
        assertTrue(store.getBoolean("rated", false));
        assertTrue(a.isFinishing());

        store.edit().remove("rated").commit();
        RateAndReviewActivity b = open(RateAndReviewActivity.class).get();
        // Unhappy opens feedback and also marks rated; rate_screen_views reads 2 after the two
        // openings of the screen in this test.
        b.findViewById(R.id.unhappy).performClick();
        assertEquals(new ComponentName(context, FeedbackActivity.class), shadowOf(b).getNextStartedActivity().getComponent());
        assertTrue(store.getBoolean("rated", false));
        assertEquals(2, store.getInt("rate_screen_views", 0));
    }

    @Test
    public void rateWithoutAStoreAppSaysSo() {
        RateAndReviewActivity a = open(RateAndReviewActivity.class).get();
        // With no resolver registered, happy starts nothing, shows a toast, leaves rated unset and
        // still finishes.
        a.findViewById(R.id.happy).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Please use Google Play App to rate this app", toast());
        assertFalse(store.getBoolean("rated", false));
        assertTrue(a.isFinishing());
    }

    // ---- 7. about ----

    @Test
    public void aboutShowsVersionAndClientInfo() {
        AboutActivity a = open(AboutActivity.class).get();
        // The version row reads "Version 1.0" and the gpa row is hidden in this build; the client
        // info includes the device model.
        assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.version_info)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.client_info)).getText().toString().contains(Build.MODEL));
        assertEquals(android.view.View.GONE, a.findViewById(R.id.gpa).getVisibility());
    }
}
