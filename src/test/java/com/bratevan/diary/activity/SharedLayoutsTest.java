/*
 * Runs one test per screen class under the parameterized Robolectric runner. screens() yields the
 * activity classes and the runner hands each one to the constructor. The single test builds that
 * activity through its full setup lifecycle and asks Fixtures for the dead controls in its
 * window's view tree, expecting none.
 */
package com.bratevan.diary.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bratevan.diary.Fixtures;
import com.bratevan.diary.activity.about.About;
import com.bratevan.diary.activity.codelock.Codelock;
import com.bratevan.diary.activity.codelock.CodelockRecover;
import com.bratevan.diary.activity.codelock.CodelockSetup;
import com.bratevan.diary.activity.codelock.ForgotCode1;
import com.bratevan.diary.activity.feedback.Feedback;
import com.bratevan.diary.activity.note.Note;
import com.bratevan.diary.activity.premium.Premium;
import com.bratevan.diary.activity.rating.RateAndReview;
import com.bratevan.diary.activity.reminder.Reminder;
import com.bratevan.diary.activity.settings.ColorsAndStyle;
import com.bratevan.diary.activity.splash.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/** Each screen of a layout that several versions share shows only the controls that it binds. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SharedLayoutsTest {

    /**
     * The {0} pattern puts each row's class into the generated test's name, so a failing screen
     * can be found in the report.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is a one-element array because the runner spreads a row over the constructor's
        // parameters. Screens from different packages that share a simple name are written fully
        // qualified so that both stay in the list.
        return Arrays.asList(new Object[][]{
                {PersonalizeActivity.class}, {ColorsAndStyle.class},
                {RatingActivity.class}, {RateAndReviewActivity.class}, {RateAndReview.class},
                {CodelockActivity.class}, {Codelock.class}, {LockActivity.class},
                {CodelockSetupActivity.class}, {CodelockSetup.class},
                {CodelockRecoveryActivity.class}, {ForgotCode1.class}, {CodelockRecover.class},
                {TermsActivity.class}, {TosActivity.class}, {Splash.class}, {SplashActivity.class},
                {ReminderActivity.class}, {Reminder.class}, {Premium.class}, {PremiumActivity.class},
                {SetPincodeSuccessActivity.class}, {BackupSuccessActivity.class}, {Note.class}, {NoteActivity.class},
                {FeedbackActivity.class}, {Feedback.class},
                {com.bratevan.diary.activity.ad_consent.AdProviders.class}, {com.bratevan.diary.activity.adconsent.AdProviders.class}, {com.bratevan.diary.activity.ad_consent.AdConsent.class}, {com.bratevan.diary.activity.adconsent.AdConsent.class},
                {com.bratevan.diary.activity.account.signin.AccountSignIn.class}, {com.bratevan.diary.activity.account.sign_in.AccountSignIn.class}, {About.class}, {AboutActivity.class},
        });
    }

    /**
     * Set once for each generated instance; the test reads it to choose which activity to build.
     */
    private final Class<? extends Activity> screen;

    public SharedLayoutsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void everyShownControlDoesSomething() {
        // setup() runs create, start, post-create, resume and visible, so views and listeners
        // bound in any of those callbacks are in place before the tree is inspected.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Comparing with an empty list rather than asserting emptiness makes a failure print every
        // offending control that Fixtures returned.
        assertEquals(Collections.emptyList(), Fixtures.deadControls(activity.getWindow().getDecorView()));
    }
}
