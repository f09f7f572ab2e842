/*
 * Starts message and error screens under Robolectric with the extras their starters pass, then
 * checks what they show and what their action button, help menu and Up navigation do. Network
 * state is driven through the shadow ConnectivityManager, the verify-email request goes to a local
 * StubServer, and the analytics event is counted in Robolectric's captured log under EventLog's
 * tag.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.account.sign_in.AccountBannedError;
import com.bratevan.diary.activity.error.ContactBlockedError;
import com.bratevan.diary.activity.error.ContactUnknownError;
import com.bratevan.diary.activity.error.EmailNotVerified;
import com.bratevan.diary.activity.error.EmailSpeedingError;
import com.bratevan.diary.activity.error.OfflineError;
import com.bratevan.diary.activity.error.TokenRenewError;
import com.bratevan.diary.activity.export.ExportTargetIOError;
import com.bratevan.diary.activity.help.HelpLoadingError;
import com.bratevan.diary.activity.premium.PremiumError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The message screens' texts, their actions, help and the once-only event. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    /**
     * Builds the screen through the full create-to-resume setup with one optional string extra; a
     * null key starts it with no extras, as TokenRenewError and OfflineError are started below.
     */
    private static <T extends Activity> T start(Class<T> screen, String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (key != null) intent.putExtra(key, value);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * With no active network info, getActiveNetworkInfo returns null, so AppUtils.isOnline reports
     * no connection for the rest of the test.
     */
    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void textsShowTheExtrasAndTheFilledPlaceholder() {
        ContactBlockedError blocked = start(ContactBlockedError.class, "email", "a@b.example");
        assertEquals("a@b.example", text(blocked, R.id.subtitle));
        // The details text holds a %1% placeholder that the screen fills with the support address.
        // The expected string is built the same way, and checking that no %1% remains proves the
        // substitution ran.
        String support = blocked.getString(R.string.for_assistance_contact_support)
                .replace("%1%", blocked.getString(R.string.support_at_writediary_dot_com));
        assertEquals(support, text(blocked, R.id.details));
        assertFalse(text(blocked, R.id.details).contains("%1%"));

        AccountBannedError banned = start(AccountBannedError.class, "email", "c@d.example");
        assertEquals("c@d.example", text(banned, R.id.subtitle));
        assertEquals(banned.getString(R.string.please_try_again_later), text(banned, R.id.details));

        // PremiumError and ExportTargetIOError show their message extra and title the action bar
        // with their feature's name.
        PremiumError premium = start(PremiumError.class, "message", "Item unavailable");
        assertEquals("Item unavailable", text(premium, R.id.message));
        assertEquals(premium.getString(R.string.premium), premium.getSupportActionBar().getTitle().toString());

        ExportTargetIOError export = start(ExportTargetIOError.class, "message", "disk full");
        assertEquals("disk full", text(export, R.id.details));
        assertEquals(export.getString(R.string.export), export.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void contactActionsCopyTheEmailExtra() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Both contact screens' action copies the email extra to the clipboard. The second copy
        // must replace the first, so each assertion reads the latest primary clip.
        start(ContactUnknownError.class, "email", "x@y.example").findViewById(R.id.action).performClick();
        assertEquals("x@y.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        start(ContactBlockedError.class, "email", "z@y.example").findViewById(R.id.action).performClick();
        assertEquals("z@y.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anActionWithoutListenerAndUpCloseTheScreen() {
        // TokenRenewError's action reads Close and, with no listener of its own, finishes the
        // screen; OfflineError finishes from Up.
        TokenRenewError renew = start(TokenRenewError.class, null, null);
        assertEquals(renew.getString(R.string.close), text(renew, R.id.action));
        renew.findViewById(R.id.action).performClick();
        assertTrue(renew.isFinishing());

        OfflineError offline = start(OfflineError.class, null, null);
        offline.onSupportNavigateUp();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void helpOpensTheTopicPageOrHelpLoadingErrorOffline() {
        EmailSpeedingError speeding = start(EmailSpeedingError.class, "email", "s@y.example");
        // Online, help opens the topic's page through ACTION_VIEW, at the local stub server's help
        // path for this screen's topic.
        shadowOf(speeding).clickMenuItem(R.id.nav_help);
        Intent help = shadowOf(speeding).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://127.0.0.1:8780/help/Q26", help.getDataString());

        goOffline();
        // Offline, the same menu item instead starts HelpLoadingError for a result, with the
        // lockable extra set.
        shadowOf(speeding).clickMenuItem(R.id.nav_help);
        ShadowActivity.IntentForResult error = shadowOf(speeding).getNextStartedActivityForResult();
        assertEquals(HelpLoadingError.class.getName(), error.intent.getComponent().getClassName());
        assertTrue(error.intent.getBooleanExtra("lockable", false));
    }

    @Test
    public void verifyNowAsksTheServerToSendTheMail() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            EmailNotVerified screen = start(EmailNotVerified.class, "email", "v+1@y.example");
            screen.findViewById(R.id.action).performClick();
            String sent = screen.getString(R.string.verification_email_sent);
            // The request runs off the main thread, so the loop polls up to 200 times, 50 ms apart
            // (about 10 seconds), draining the main looper each time so that the toast the reply
            // posts can appear.
            for (int i = 0; i < 200 && !sent.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(sent, ShadowToast.getTextOfLatestToast());
            // The stub server records each verify_email request's form fields. The plus sign must
            // arrive as typed, which shows the address was form-encoded before sending.
            assertEquals("v+1@y.example", server.records("verify_email").get(0).get("email"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void verifyNowOfflineShowsTheOfflineScreen() {
        // Going offline before the screen starts means the click opens OfflineError instead of
        // calling the server.
        goOffline();
        EmailNotVerified screen = start(EmailNotVerified.class, "email", "v@y.example");
        screen.findViewById(R.id.action).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OfflineError.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theEventIsLoggedOnceOnAFreshStartNotOnRecreation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactUnknownError.class);
        // Recreate builds a new instance from saved state; the count staying at 1 shows the event
        // is logged only on a fresh start.
        ActivityController<ContactUnknownError> controller = Robolectric.buildActivity(ContactUnknownError.class, intent).setup();
        assertEquals(1, count("contact_unknown_error"));
        controller.recreate();
        assertEquals(1, count("contact_unknown_error"));
    }

    private static long count(String event) {
        // Counts the entries under EventLog's tag whose message is exactly the event name.
        return ShadowLog.getLogsForTag(EventLog.TAG).stream().filter(l -> l.msg.equals(event)).count();
    }
}
