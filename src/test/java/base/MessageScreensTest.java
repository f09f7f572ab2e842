/*
 * Runs one Robolectric case per message, error, status and warning screen listed in screens, each
 * started with no extras. The runner turns each row into a test instance whose fields name the
 * screen class, the view to look in and the string that view must show. The case also walks the
 * whole window for clickable controls that nothing listens to.
 */
package base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bratevan.diary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;

/** Each message, error, status and warning screen, started as its starters start it, shows its headline
 *  and no control that does nothing. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MessageScreensTest {

    /**
     * The name pattern labels each case with its first column, the screen class, so a failure
     * names the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Most screens show their text in R.id.headline, while JsonError and EmojiSupportWarning
        // use R.id.message. Several screens share a string, such as an_error_occurred or
        // check_your_email, so a row checks the text a screen shows, not that it is unique.
        return Arrays.asList(new Object[][]{
                {com.bratevan.diary.activity.account.password.change.PasswordChangeSuccess.class, R.id.headline, R.string.password_updated},
                {com.bratevan.diary.activity.account.password.reset.PasswordResetSuccess.class, R.id.headline, R.string.check_your_email},
                {com.bratevan.diary.activity.account.sign_in.AccountBannedError.class, R.id.headline, R.string.temporarily_banned},
                {com.bratevan.diary.activity.account.sign_in.AccountNotExistError.class, R.id.headline, R.string.account_not_found},
                {com.bratevan.diary.activity.account.sign_in.AccountSignInDone.class, R.id.headline, R.string.connected},
                {com.bratevan.diary.activity.account.sign_in.AccountSignInInvalid.class, R.id.headline, R.string.invalid_login},
                {com.bratevan.diary.activity.account.sign_out.AccountSignOutDone.class, R.id.headline, R.string.disconnected},
                {com.bratevan.diary.activity.account.signup.AccountAlreadyExists.class, R.id.headline, R.string.account_already_exists},
                {com.bratevan.diary.activity.account.signup.AccountSignUpDone.class, R.id.headline, R.string.account_created},
                {com.bratevan.diary.activity.account.terminate.AccountTerminateDone.class, R.id.headline, R.string.account_terminated},
                {com.bratevan.diary.activity.codelock.CodelockActivated.class, R.id.headline, R.string.codelock_activated},
                {com.bratevan.diary.activity.codelock.CodelockDeactivated.class, R.id.headline, R.string.codelock_deactivated},
                {com.bratevan.diary.activity.codelock.CodelockRecoverDone.class, R.id.headline, R.string.check_your_email},
                {com.bratevan.diary.activity.error.ContactBlockedError.class, R.id.headline, R.string.email_blocked},
                {com.bratevan.diary.activity.error.ContactUnknownError.class, R.id.headline, R.string.email_issue},
                {com.bratevan.diary.activity.error.CouldNotConnectError.class, R.id.headline, R.string.no_connection},
                {com.bratevan.diary.activity.error.EmailClientError.class, R.id.headline, R.string.an_error_occurred},
                {com.bratevan.diary.activity.error.EmailNotVerified.class, R.id.headline, R.string.email_not_verified},
                {com.bratevan.diary.activity.error.EmailPickError.class, R.id.headline, R.string.invalid_email},
                {com.bratevan.diary.activity.error.EmailSendingError.class, R.id.headline, R.string.email_sending_issue},
                {com.bratevan.diary.activity.error.EmailSpeedingError.class, R.id.headline, R.string.too_many_requests},
                {com.bratevan.diary.activity.error.EncodingError.class, R.id.headline, R.string.an_error_occurred},
                {com.bratevan.diary.activity.error.JsonError.class, R.id.message, R.string.json_error},
                {com.bratevan.diary.activity.error.MaintenanceModeError.class, R.id.headline, R.string.server_maintenance},
                {com.bratevan.diary.activity.error.OfflineError.class, R.id.headline, R.string.no_internet_connection},
                {com.bratevan.diary.activity.error.TokenRenewError.class, R.id.headline, R.string.unexpected_server_response},
                {com.bratevan.diary.activity.export.ExportCacheExceptionError.class, R.id.headline, R.string.cache_file_error},
                {com.bratevan.diary.activity.export.ExportCacheIOFileError.class, R.id.headline, R.string.cache_file_error},
                {com.bratevan.diary.activity.export.ExportEmptyError.class, R.id.headline, R.string.diary_is_empty},
                {com.bratevan.diary.activity.export.ExportNoTargetError.class, R.id.headline, R.string.no_target_app},
                {com.bratevan.diary.activity.export.ExportTargetGeneralError.class, R.id.headline, R.string.target_file_error},
                {com.bratevan.diary.activity.export.ExportTargetIOError.class, R.id.headline, R.string.target_file_error},
                {com.bratevan.diary.activity.help.HelpLoadingError.class, R.id.headline, R.string.an_error_occurred},
                {com.bratevan.diary.activity.help.TermsLoadingError.class, R.id.headline, R.string.an_error_occurred},
                {com.bratevan.diary.activity.note.EmojiSupportWarning.class, R.id.message, R.string.this_device_may_not_support_emoji},
                {com.bratevan.diary.activity.notelist.FacebookOpenError.class, R.id.headline, R.string.operation_not_supported},
                {com.bratevan.diary.activity.premium.PremiumActivated.class, R.id.headline, R.string.premium_activated},
                {com.bratevan.diary.activity.premium.PremiumCancel.class, R.id.headline, R.string.cancel},
                {com.bratevan.diary.activity.premium.PremiumError.class, R.id.headline, R.string.an_error_occurred},
                {com.bratevan.diary.activity.premium.PremiumFailure.class, R.id.headline, R.string.an_error_occurred},
                {com.bratevan.diary.activity.premium.PremiumReactivated.class, R.id.headline, R.string.premium_activated},
                {com.bratevan.diary.activity.support.SupportMessage.class, R.id.headline, R.string.message_from_support},
        });
    }

    /**
     * The row's screen class, built with a default intent and no extras.
     */
    private final Class<? extends Activity> screen;
    /**
     * Where the text must appear: R.id.headline or R.id.message.
     */
    private final int viewId;
    /**
     * The string resource whose text the view must match.
     */
    private final int textId;

    /**
     * The parameterized runner calls this once per row, passing its three columns in order; a row
     * whose entries don't fit these types fails before the case runs.
     */
    public MessageScreensTest(Class<? extends Activity> screen, int viewId, int textId) {
        this.screen = screen;
        this.viewId = viewId;
        this.textId = textId;
    }

    @Test
    public void showsItsHeadline() {
        // Setup takes the screen through create, start, resume and visible, so its views are
        // attached and isShown holds for those on screen.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        TextView view = activity.findViewById(viewId);
        // A headline that the layout hides fails here even when its text is right.
        assertEquals(View.VISIBLE, view.getVisibility());
        // Resolving the string through the activity compares against whatever text the resources
        // carry for the test's configuration.
        assertEquals(activity.getString(textId), view.getText().toString());
        // Fixtures.deadControls walks the decor view and names every shown clickable view without
        // a click listener, and every check box without a change listener, skipping text fields
        // and the action menu. An empty list means every visible control does something.
        assertEquals(java.util.Collections.emptyList(), com.bratevan.diary.Fixtures.deadControls(activity.getWindow().getDecorView()));
    }
}
