/*
 * Robolectric tests that drive the diary's feature screens through their own views, menus and
 * dialogs, then check what each screen left behind. The checks look at the shared DiaryDatabase,
 * the preferences returned by Fixtures.store(), the intents a screen started, toasts, scheduled
 * alarms, component states and log lines. setUp takes the application and the database instance.
 * tearDown closes that instance and then calls freshDatabase, so notes added in one test are not
 * counted in the next. Screens that work in the background, or finish after a delay, are driven
 * forward by idling or advancing the main looper before their results are read.
 */
package com.bratevan.diary.activity;

import static com.bratevan.diary.Fixtures.freshDatabase;
import static com.bratevan.diary.Fixtures.store;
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
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.android.vending.billing.BillingStore;
import com.bratevan.diary.activity.about.About;
import com.bratevan.diary.activity.error.CouldNotConnectError;
import com.bratevan.diary.activity.error.MaintenanceModeError;
import com.bratevan.diary.activity.export.Export;
import com.bratevan.diary.activity.export.ExportEmptyError;
import com.bratevan.diary.activity.export.ExportNoTargetError;
import com.bratevan.diary.activity.note.EmojiSupportWarning;
import com.bratevan.diary.activity.note.Note;
import com.bratevan.diary.activity.feedback.Feedback;
import com.bratevan.diary.activity.feedback.FeedbackDone;
import com.bratevan.diary.activity.premium.Premium;
import com.bratevan.diary.activity.premium.PremiumCancel;
import com.bratevan.diary.activity.rating.RateAndReview;
import com.bratevan.diary.activity.rating.result.Rating1;
import com.bratevan.diary.activity.rating.result.Rating2;
import com.bratevan.diary.activity.reminder.Reminder;
import com.bratevan.diary.activity.reminder.ReminderActivated;
import com.bratevan.diary.activity.reminder.ReminderDeactivated;
import com.bratevan.diary.activity.settings.ColorsAndStyle;
import com.bratevan.diary.database.DiaryDatabase;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import backup.ClearTextImportDialog;
import stubserver.StubServer;

/** The jobs of the base.* feature screens, each screen started as its caller starts it. */
@RunWith(RobolectricTestRunner.class)
public class FeatureScreensTest {

    /**
     * Application context, used to build intents and read string resources for comparison with
     * what the screens show.
     */
    private Context app;
    /**
     * Database instance through which tests seed notes and read back what the screens wrote.
     */
    private DiaryDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The instance comes from getInstance; counts and ids read through it reflect the notes
        // table that the note, export and about screens act on.
        db = DiaryDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        // Closed before freshDatabase runs, so the next setUp obtains its instance again.
        db.close();
        freshDatabase();
    }

    /**
     * Inserts a row with only the date, title and body columns set, and returns whatever db.insert
     * returns. For example, three calls are what make the about screen report "Number of notes:
     * 3".
     */
    private long addNote(String date, String title, String body) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("title", title);
        values.put("body", body);
        return db.insert(values);
    }

    /**
     * setup() moves the activity through create, start, resume and visible, so its views can be
     * clicked at once.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Builds an explicit intent for the screen, as a caller with no extras would.
     */
    private <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call reports the screen
     * after it, or null. If nothing was started, getComponent fails on null.
     */
    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reads a TextView found inside any view, such as one row of a preview list.
     */
    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Same lookup on the activity's whole content; any id that is not a TextView raises
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the screen starts another, while its task works in the background. */
    private static String awaitNextScreen(Activity activity) throws InterruptedException {
        // Up to 500 rounds of about 20 ms each, so roughly ten seconds of waiting. peek is used so
        // the intent stays queued for nextScreen to consume.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            // Runs main-thread work already posted, such as a background task's callback that
            // starts the next screen.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return nextScreen(activity);
    }

    /**
     * Moves the scheduler clock forward and runs posts that become due in that window, such as a
     * screen finishing shortly after a save.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void noteEditorWritesEditsAndDeletesANoteOfTheSharedTable() {
        // Write: a new note with a date from the picker.
        Note note = start(Note.class);
        ((EditText) note.findViewById(R.id.title)).setText("A walk");
        ((EditText) note.findViewById(R.id.body)).setText("By the river.");
        // The click shows the date picker. Idling lets its fragment transaction commit, so the tag
        // lookup finds it.
        note.findViewById(R.id.date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) note.getFragmentManager().findFragmentByTag("DATE_PICKER_DIALOG");
        assertNotNull(picker);
        // Months passed to onDateSet count from zero: 2 is March, so the stored date is
        // "2024-03-07".
        note.onDateSet(picker, 2024, 2, 7);
        shadowOf(note).clickMenuItem(R.id.nav_save);
        // 600 ms covers the delay between saving and finishing that isFinishing checks.
        idleFor(600);
        assertTrue(note.isFinishing());
        assertEquals(1, db.count());
        // The first note written into the emptied table is read back under id "1", which the edit
        // and delete steps reuse as the note_id extra.
        Map<String, String> stored = db.getNote("1");
        assertEquals("2024-03-07", stored.get("date"));
        assertEquals("A walk", stored.get("title"));
        assertEquals("By the river.", stored.get("body"));

        // Edit: the stored note opens by its id; an unsaved change asks before leaving.
        Intent edit = new Intent(app, Note.class).putExtra("note_id", "1");
        Note editor = start(Note.class, edit);
        assertEquals("A walk", text(editor, R.id.title));
        ((EditText) editor.findViewById(R.id.body)).setText("By the river, in the rain.");
        // With the body changed, back asks save_changes_q. The positive button saves the change
        // rather than dropping it, and the count stays 1.
        editor.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.save_changes_q), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(600);
        assertTrue(editor.isFinishing());
        assertEquals("By the river, in the rain.", db.getNote("1").get("body"));
        assertEquals(1, db.count());

        // Delete, after confirming.
        Note deleter = start(Note.class, edit);
        // Delete goes through a confirmation dialog. Only after its positive button and the delay
        // does the table drop to 0.
        shadowOf(deleter).clickMenuItem(R.id.nav_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(600);
        assertTrue(deleter.isFinishing());
        assertEquals(0, db.count());

        // A banner at the top loads nothing below the note: the bottom one stays hidden.
        store().edit().putString("banner_position", "top").commit();
        assertEquals(android.view.View.GONE, start(Note.class).findViewById(R.id.ad_banner_bottom).getVisibility());
    }

    @Test
    public void emojiSupportWarningShowsOnTheFirstPanelBelowNougatOnly() {
        // At the runner's default SDK, the emoji helper starts no warning screen and stays
        // visible.
        Note note = start(Note.class);
        shadowOf(note).clickMenuItem(R.id.nav_emoji_helper);
        assertNull(shadowOf(note).getNextStartedActivity());
        assertEquals(android.view.View.VISIBLE, note.findViewById(R.id.nav_emoji_helper).getVisibility());

        // SDK_INT is a static field shared by every later test, so its value is saved here and put
        // back in the finally block.
        int sdk = Build.VERSION.SDK_INT;
        try {
            Note old = start(Note.class);
            // The editor is built at the real SDK, and only the click sees M, which is below
            // Nougat, so this first panel opening warns.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
            shadowOf(old).clickMenuItem(R.id.nav_emoji_helper);
            Intent warning = shadowOf(old).getNextStartedActivity();
            assertEquals(EmojiSupportWarning.class.getName(), warning.getComponent().getClassName());
            // Closing and reopening the panel fills nothing again and warns no more.
            shadowOf(old).clickMenuItem(R.id.nav_emoji_helper);
            shadowOf(old).clickMenuItem(R.id.nav_emoji_helper);
            assertNull(shadowOf(old).getNextStartedActivity());
            // Once the warning recorded itself as shown, a new editor does not warn.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            // Starting the warning screen on its own records it as shown. The emoji_warning_shown
            // check after the finally block confirms the flag.
            start(EmojiSupportWarning.class);
            Note later = start(Note.class);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
            shadowOf(later).clickMenuItem(R.id.nav_emoji_helper);
            assertNull(shadowOf(later).getNextStartedActivity());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(store().getBoolean("emoji_warning_shown", false));
    }

    @Test
    public void exportSharesTheNotesFileOrOpensItsErrorAndImportReadsItBack() throws Exception {
        // With no notes, OK leads to ExportEmptyError instead of sharing.
        Export empty = start(Export.class);
        empty.findViewById(R.id.ok).performClick();
        assertEquals(ExportEmptyError.class.getName(), nextScreen(empty));

        addNote("2024-01-02", "First", "One\ntwo");
        addNote("2024-01-03", "", "Untitled");
        Export noTarget = start(Export.class);
        // The intro text states the count of stored notes, here 2.
        assertTrue(text(noTarget, R.id.p1).contains(" 2 "));
        // No activity accepts ACTION_SEND_MULTIPLE yet, so export opens ExportNoTargetError.
        noTarget.findViewById(R.id.ok).performClick();
        assertEquals(ExportNoTargetError.class.getName(), nextScreen(noTarget));

        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        Export export = start(Export.class);
        export.findViewById(R.id.ok).performClick();
        Intent share = shadowOf(export).getNextStartedActivity();
        // The failure message prints the component and the "message" extra to show which screen
        // was started instead.
        assertEquals(String.valueOf(share.getComponent()) + share.getStringExtra("message"), Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI from the app's provider, backed by export/notes.txt
        // in the cache directory.
        assertEquals(Uri.parse("content://com.bratevan.diary.provider/export/notes.txt"), streams.get(0));
        File file = new File(app.getCacheDir(), "export/notes.txt");
        // Each note becomes a DATE header, its title line, 40 dashes, the body, a blank line, an
        // END line and three more newlines. The second note's empty title yields no title line at
        // all.
        String expected = "##### DATE: 2024-01-02 ##########\nFirst\n" + "-".repeat(40) + "\nOne\ntwo\n\n"
                + "##### END #######################\n\n\n\n"
                + "##### DATE: 2024-01-03 ##########\n" + "-".repeat(40) + "\nUntitled\n\n"
                + "##### END #######################\n\n\n\n";
        assertEquals(expected, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Import: the exported file, picked again, adds its notes back.
        db.getWritableDatabase().delete("notes", null, null);
        export.findViewById(R.id.import_now).performClick();
        // Import opens a chooser for a result. Feeding the file's URI back as RESULT_OK is what
        // shows the clear-text import dialog.
        Intent picker = shadowOf(export).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(export).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        ClearTextImportDialog dialog = (ClearTextImportDialog) export.getSupportFragmentManager()
                .findFragmentByTag("ImportClearTextDialogFragment");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, db.count());
        Map<String, String> first = db.getNote("3");
        assertEquals("2024-01-02", first.get("date"));
        assertEquals("First", first.get("title"));
        assertEquals("One\ntwo", first.get("body"));
        // A note exported without a title comes back with an empty title, not a missing one.
        assertEquals("", db.getNote("4").get("title"));
    }

    @Test
    public void premiumShowsTheStorePriceAndItsPurchaseEndsUnpaid() {
        // Resets the billing stub, so the price is "$2.99" and the purchase ends in PremiumCancel
        // with premium still false.
        BillingStore.reset();
        Premium premium = start(Premium.class);
        assertEquals("$2.99", text(premium, R.id.price));
        premium.findViewById(R.id.purchase).performClick();
        assertEquals(PremiumCancel.class.getName(), nextScreen(premium));
        assertFalse(store().getBoolean("premium", false));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, purchase only shows check_internet_connection and starts
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        premium.findViewById(R.id.purchase).performClick();
        assertEquals(app.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(premium).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheNoteCountVersionAndClientInfo() {
        addNote("2024-01-02", "a", "b");
        addNote("2024-01-03", "c", "d");
        addNote("2024-01-04", "e", "f");
        About about = start(About.class);
        assertEquals("Number of notes: 3", text(about, R.id.num_notes));
        assertEquals("Version 1.0", text(about, R.id.version_info));
        assertTrue(text(about, R.id.client_info).startsWith("Client: "));
        assertTrue(text(about, R.id.client_info).contains("Android"));
        // The gpa view is expected hidden in this configuration.
        assertEquals(android.view.View.GONE, about.findViewById(R.id.gpa).getVisibility());
    }

    @Test
    public void feedbackGoesToTheServerAndItsErrorAnswersOpenTheirScreens() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            Feedback feedback = start(Feedback.class);
            // An empty message is refused with the mandatory toast before anything is sent.
            feedback.findViewById(R.id.button).performClick();
            assertEquals(app.getString(R.string.mandatory), ShadowToast.getTextOfLatestToast());

            ((EditText) feedback.findViewById(R.id.feedback)).setText("Love it & more");
            feedback.findViewById(R.id.button).performClick();
            // awaitNextScreen is needed because sending runs off the main thread. FeedbackDone
            // comes only after the server answered.
            assertEquals(FeedbackDone.class.getName(), awaitNextScreen(feedback));
            assertEquals(1, server.feedback().size());
            assertEquals("Love it & more", server.feedback().get(0).get("text"));

            // With the server in maintenance, the same send opens MaintenanceModeError.
            server.maintenance = true;
            feedback.findViewById(R.id.button).performClick();
            assertEquals(MaintenanceModeError.class.getName(), awaitNextScreen(feedback));

            // Stopping the server and pointing diary.server at local port 1 makes the connection
            // fail, which opens CouldNotConnectError. The count staying 1 shows only the first
            // send was recorded.
            server.stop();
            System.setProperty("diary.server", "http://127.0.0.1:1");
            feedback.findViewById(R.id.button).performClick();
            assertEquals(CouldNotConnectError.class.getName(), awaitNextScreen(feedback));
            assertEquals(1, server.feedback().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void ratingOpensItsResultScreenOrForAHighRatingTheStoreListing() {
        // A rating of 2 opens Rating2 and nothing else. The null check proves only one screen was
        // started.
        RateAndReview low = start(RateAndReview.class);
        ((RatingBar) low.findViewById(R.id.rating_bar)).setRating(2);
        assertEquals(Rating2.class.getName(), nextScreen(low));
        assertNull(shadowOf(low).getNextStartedActivity());

        // Registers a handler for market: URIs, so a high rating can open the store listing.
        ComponentName market = new ComponentName("org.example.store", "org.example.store.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, filter);
        RateAndReview high = start(RateAndReview.class);
        ((RatingBar) high.findViewById(R.id.rating_bar)).setRating(5);
        // The store listing opens in place of the result screen.
        assertEquals(Uri.parse("market://details?id=com.bratevan.diary"), shadowOf(high).getNextStartedActivity().getData());
        assertNull(shadowOf(high).getNextStartedActivity());
        // Opening the listing also stores rated as true.
        assertTrue(store().getBoolean("rated", false));

        Rating1 result = start(Rating1.class);
        // The action on the Rating1 result screen leads to Feedback.
        result.findViewById(R.id.action).performClick();
        assertEquals(Feedback.class.getName(), nextScreen(result));
    }

    @Test
    public void reminderStoresTheIntervalSetsOrCancelsTheAlarmAndConfirms() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Granted, the notification permission is not asked for: the confirmation is the next screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Reminder reminder = start(Reminder.class);
        ((SeekBar) reminder.findViewById(R.id.seek_bar)).setProgress(3);
        // Progress 3 reads "Every 3 days". Saving stores 3 and schedules a repeating alarm of 3 ×
        // INTERVAL_DAY, which is 259,200,000 ms.
        assertEquals("Every 3 days", text(reminder, R.id.txt));
        shadowOf(reminder).clickMenuItem(R.id.nav_save);
        assertEquals(3, store().getInt("reminder_days", -1));
        assertEquals(ReminderActivated.class.getName(), nextScreen(reminder));
        assertEquals(3 * AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

        Reminder off = start(Reminder.class);
        // A new screen restores the stored interval on the bar.
        assertEquals(3, ((SeekBar) off.findViewById(R.id.seek_bar)).getProgress());
        ((SeekBar) off.findViewById(R.id.seek_bar)).setProgress(0);
        // Progress 0 means off: the text becomes no_reminder, 0 is stored, ReminderDeactivated
        // opens and no alarm remains scheduled.
        assertEquals(app.getString(R.string.no_reminder), text(off, R.id.txt));
        shadowOf(off).clickMenuItem(R.id.nav_save);
        assertEquals(0, store().getInt("reminder_days", -1));
        assertEquals(ReminderDeactivated.class.getName(), nextScreen(off));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void colorsAndStyleStoresEachChoiceShowsItAndSwitchesTheLauncherIcon() {
        ColorsAndStyle screen = start(ColorsAndStyle.class);
        EditText preview = screen.findViewById(R.id.editText);

        ((LinearLayout) screen.findViewById(R.id.color_buttons)).getChildAt(5).performClick();
        int dark = Color.parseColor("#263238");
        assertEquals("#263238", store().getString("background_color", null));
        assertEquals("#263238", store().getString("text_color", null));
        assertEquals(dark, preview.getCurrentTextColor());
        assertEquals(dark, ((ColorDrawable) screen.findViewById(R.id.root).getBackground()).getColor());

        screen.findViewById(R.id.select_font).performClick();
        ListView fonts = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        // Picking item 2 in the font dialog stores "monospace" and dismisses the dialog.
        shadowOf(fonts).performItemClick(2);
        assertEquals("monospace", store().getString("font", null));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ((SeekBar) screen.findViewById(R.id.seek_bar)).setProgress(5);
        // Progress 5 maps to a text size of 22. Dividing the preview's pixel size by scaledDensity
        // turns it back into 22 sp.
        assertEquals(22, store().getInt("text_size", 0));
        assertEquals(22f, preview.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);

        ((CheckBox) screen.findViewById(R.id.editor_lines)).setChecked(false);
        // Unchecking the editor lines box stores lines as false.
        assertFalse(store().getBoolean("lines", true));

        android.view.View style3 = screen.findViewById(R.id.list_style_3);
        // Choosing style 3 stores 3 and marks that sample with the transparent_white_55
        // background.
        style3.performClick();
        assertEquals(3, store().getInt("list_style", 0));
        assertEquals(app.getColor(R.color.transparent_white_55), ((ColorDrawable) style3.getBackground()).getColor());
        // The list style samples show the current year: style 1 as the whole year field, style 4
        // ending in "/year".
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        assertEquals(year, text(screen.findViewById(R.id.list_style_1), R.id.year));
        assertTrue(text(screen.findViewById(R.id.list_style_4), R.id.year).endsWith("/" + year));

        // Choosing the blue icon enables the MainBlue launcher component and disables Main.
        screen.findViewById(R.id.icon_install_blue).performClick();
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, "com.bratevan.diary.MainBlue")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, "com.bratevan.diary.Main")));

        // Logs are cleared so only the back press's "Event" line is counted.
        ShadowLog.clear();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(1, ShadowLog.getLogsForTag("Event").size());
        // The event lists the preference keys joined by "|", then "=", then their values in the
        // same order: color string, color int, font, size, lines as 0, list style 3, and "pink".
        assertEquals("setting pref_theme_color|pref_text_color|pref_text_font|pref_text_size|pref_text_lines"
                + "|pref_list_style|pref_shortcut_color=#263238|" + dark + "|monospace|22|0|3|pink",
                ShadowLog.getLogsForTag("Event").get(0).msg);
    }
}
