/*
 * Runs the app's launch path and main features in Robolectric against a StubServer. This covers
 * the splash with its launch counter and ad consent step, the note list and editor, search,
 * two-way sync and the style settings. setUp makes AsyncTask background work run inline, starts a
 * new server and takes a fresh database for each test. The paused main looper's clock is then
 * moved forward with idle, so splash delays, dialogs and task results happen when the test asks.
 * Most tests reach the list through startMain and check views, the preference store, the notes
 * tables and the server's records.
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
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.ad_consent.AdConsent;
import com.bratevan.diary.activity.ad_consent.AdProviders;
import com.bratevan.diary.activity.splash.Splash;
import com.bratevan.diary.database.DiaryDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The start (Splash, AdConsent, MainActivity), the editor, search, sync and the styles. */
@RunWith(RobolectricTestRunner.class)
public class DiaryStartTest {

    /**
     * Application context, used for string resources and for direct database access through
     * DiaryDatabase.getInstance.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        // Each task's background part runs at once on the calling thread; its result still waits
        // on the main looper until an idle call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StubServer.start(0);
        freshDatabase();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due by then. This is
     * how timed steps such as the splash delay fire.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The main screen after its splash has gone. */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 4000 ms is enough for the splash to go and the drawer to show, as
        // mainShowsItsSplashThenTheList checks. With a token stored, the start-up sync also
        // completes in this wait.
        idle(4000);
        return main;
    }

    @Test
    public void mainShowsItsSplashThenTheList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before the clock moves, the splash covers the screen and the drawer is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.nav_drawer).getVisibility());
        idle(4000);
        assertEquals(View.GONE, main.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_drawer).getVisibility());
        // Each main start counts once in startup_count, apart from the splash's own launch_count.
        assertEquals(1, store().getInt("startup_count", 0));
    }

    @Test
    public void splashCountsTheLaunchAsksForConsentThenOpensMain() throws Exception {
        // Building the splash alone counts the launch and fills the version line.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.version_info)).getText().toString());
        assertEquals(1, store().getInt("launch_count", 0));

        // After 3 s the EEA lookup runs; with no network outside this machine it fails, and the
        // failure is handled as "in the EEA": the consent screen opens.
        idle(3000);
        // The lookup's answer depends on real time, not on the looper clock. The loop therefore
        // sleeps 50 ms and idles between checks, giving up after 200 rounds (about 10 s of sleep).
        // next stays null if nothing was started.
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            idle(10);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(AdConsent.class.getName(), next.getComponent().getClassName());

        // The consent screen is built from the exact intent the splash sent, so it sees the same
        // extras.
        AdConsent consent = Robolectric.buildActivity(AdConsent.class, next).setup().get();
        consent.findViewById(R.id.no_decline).performClick();
        assertEquals("0", store().getString("ad_consent", null));
        assertTrue(consent.isFinishing());

        // Back at the splash, the consent goes to the server and the list opens a second later.
        shadowOf(splash).receiveResult(next, Activity.RESULT_CANCELED, null);
        // The consent record is on the server at once because the task ran inline. The stored "0"
        // is sent even though the result code is RESULT_CANCELED.
        assertEquals("0", server.records("consent").get(0).get("consent"));
        // One more second of clock before the splash starts MainActivity and finishes.
        idle(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A stored answer skips the lookup on the next start.
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        idle(4000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The store persists across activities within the test, so the second build makes
        // launch_count 2.
        assertEquals(2, store().getInt("launch_count", 0));
    }

    @Test
    public void adConsentStoresAcceptAndProvidersOpenTheirPages() {
        // Built without an intent. The link opens the provider list, and yes_accept stores "1",
        // the opposite of no_decline's "0".
        AdConsent consent = Robolectric.buildActivity(AdConsent.class).setup().get();
        consent.findViewById(R.id.link).performClick();
        assertEquals(AdProviders.class.getName(), shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
        consent.findViewById(R.id.yes_accept).performClick();
        assertEquals("1", store().getString("ad_consent", null));

        AdProviders providers = Robolectric.buildActivity(AdProviders.class).setup().get();
        // Each provider link starts an intent whose data string is the page address. The privacy
        // link uses the same terms page that TermsActivity loads.
        providers.findViewById(R.id.link_google).performClick();
        assertEquals("https://policies.google.com/technologies/partner-sites",
                shadowOf(providers).getNextStartedActivity().getDataString());
        providers.findViewById(R.id.link_privacy).performClick();
        assertEquals(context.getString(R.string.base_url) + "/accounts/signup/terms?app",
                shadowOf(providers).getNextStartedActivity().getDataString());
        // back just closes the provider list.
        providers.findViewById(R.id.back).performClick();
        assertTrue(providers.isFinishing());
    }

    /** Opens the editor as the list does, with the list's request code. */
    private NoteActivity openEditor(MainActivity main, Intent request) {
        // Checks that the request targets the editor, then builds the editor from that intent so
        // it opens whatever note and extras the list chose.
        assertEquals(NoteActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(NoteActivity.class, request).setup().get();
    }

    private static String rowText(ListView list, int position, int id) {
        // Asks the adapter for a newly made row (null convert view) at position and reads one text
        // field from it, so the text reflects the adapter's current data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theFabWritesANoteThatTheListShowsUnderItsMonth() {
        MainActivity main = startMain();
        main.findViewById(R.id.fab).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        NoteActivity note = openEditor(main, request);

        ((EditText) note.findViewById(R.id.title)).setText("Trip");
        ((EditText) note.findViewById(R.id.body)).setText("We went to the sea.");
        // Tapping the date area shows the date picker as a fragment. idle(0) runs the pending
        // transaction so the lookup by its tag finds it.
        note.findViewById(R.id.date_layout).performClick();
        idle(0);
        assertNotNull(note.getFragmentManager().findFragmentByTag("Datepickerdialog"));
        // The picker callback is called directly with month 4, which is zero-based. It is saved as
        // 2024-05-01 and shown as "1 MAY" over "2024".
        note.onDateSet(null, 2024, 4, 1);
        // The back icon saves and closes the editor. The list reloads only when receiveResult
        // delivers the result.
        note.findViewById(R.id.tb_back).performClick();
        assertTrue(note.isFinishing());

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        ListView list = main.findViewById(R.id.note_list);
        assertEquals(1, list.getCount());
        assertEquals("1 MAY", rowText(list, 0, R.id.month));
        assertEquals("2024", rowText(list, 0, R.id.year));
        assertEquals("Trip", rowText(list, 0, R.id.title));
        try (Cursor c = DiaryDatabase.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT date, title, body, synced FROM notes", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("2024-05-01", c.getString(0));
            assertEquals("We went to the sea.", c.getString(2));
            // synced is null: the new note is marked as not yet on the server.
            assertTrue(c.isNull(3));
        }
    }

    /**
     * Inserts a note through DiaryDatabase.insertNote and returns its id string. A non-null rid
     * also sets synced to 1, so the note counts as already matching the server. A null rid leaves
     * a local-only note with synced unset.
     */
    private String addNote(String date, String title, String body, String rid) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("title", title);
        values.put("body", body);
        values.put("rid", rid);
        if (rid != null) {
            values.put("synced", 1);
        }
        return DiaryDatabase.getInstance(context).insertNote(values);
    }

    /**
     * Returns the first column of the first row, for COUNT queries. try-with-resources closes the
     * cursor.
     */
    private int count(String sql) {
        try (Cursor c = DiaryDatabase.getInstance(context).getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void aNoteIsEditedAndDeletedFromTheListAndAnEmptyOneStays() {
        addNote("2024-03-02", "Old", "Text", "r1");
        addNote("2024-03-01", "Local", "Only here", null);
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.note_list);
        // Row 0 is "Old" dated 2024-03-02, above "Local" dated 03-01, so the list puts later dates
        // first.
        assertEquals(2, list.getCount());

        // Edit: the row opens its note; the changed text is saved and waits for the next sync.
        shadowOf(list).performItemClick(0);
        Intent request = shadowOf(main).getNextStartedActivity();
        NoteActivity note = openEditor(main, request);
        assertEquals("Old", ((EditText) note.findViewById(R.id.title)).getText().toString());
        ((EditText) note.findViewById(R.id.title)).setText("Changed");
        // onBackPressed saves like the back icon. The rid r1 stays but synced becomes null, which
        // queues the change for the next sync.
        note.onBackPressed();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Changed", rowText(list, 0, R.id.title));
        assertEquals(1, count("SELECT COUNT(*) FROM notes WHERE rid = 'r1' AND synced IS NULL"));

        // Delete after the question: a synced note is logged for the server, a local one just goes.
        for (int position = 0; position < 2; position++) {
            // Position 0 is clicked both times because each delete removes the top row: first
            // "Changed" (rid r1), then "Local".
            shadowOf(list).performItemClick(0);
            request = shadowOf(main).getNextStartedActivity();
            note = openEditor(main, request);
            note.findViewById(R.id.tb_delete).performClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the positive button confirms the question, idle(0) lets the deletion complete
            // and the editor close.
            idle(0);
            assertTrue(note.isFinishing());
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        }
        assertEquals(0, list.getCount());
        // The synced note's rid r1 is in the delete log, to be sent to the server.
        assertEquals(1, count("SELECT COUNT(*) FROM delete_log WHERE rid = 'r1'"));

        // An empty note is kept as it is, with neither title nor body shown.
        main.findViewById(R.id.fab).performClick();
        // The editor is left with nothing typed.
        request = shadowOf(main).getNextStartedActivity();
        note = openEditor(main, request);
        note.findViewById(R.id.tb_back).performClick();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        // The empty note still makes one row; both its text views are hidden, not shown blank.
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.body).getVisibility());
    }

    /**
     * Opens search from its menu item, types text, picks a position in the year spinner and
     * confirms. idle(300) then moves the clock 300 ms before the list is checked.
     */
    private void search(MainActivity main, String text, int yearPosition) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_text)).setText(text);
        ((android.widget.Spinner) dialog.findViewById(R.id.search_year)).setSelection(yearPosition);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    @Test
    public void searchFiltersByTextAndYearAndClearingRestoresTheList() {
        // Two of the three notes contain "beach", in the title or body and in either case. They
        // differ in year, so the year filter can split them.
        addNote("2023-07-10", "Summer", "Beach day", null);
        addNote("2024-07-11", "Summer again", "Lake", null);
        addNote("2024-01-02", "Winter", "Snow and the beach", null);
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.note_list);
        assertEquals(3, list.getCount());

        // Year position 0 is All: "Beach day" and "Snow and the beach" match, and the bar shows
        // the query and a count of 2.
        search(main, "beach", 0);
        assertEquals(2, list.getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_result).getVisibility());
        assertEquals("Search: beach", ((TextView) main.findViewById(R.id.filter_label)).getText().toString());
        assertEquals("2 notes found", ((TextView) main.findViewById(R.id.filter_query)).getText().toString());

        // The years come newest first after "All": 2024 is position 1.
        search(main, "beach", 1);
        assertEquals(1, list.getCount());
        assertEquals("Winter", rowText(list, 0, R.id.title));
        // The label names the year before the text when both are set.
        assertEquals("Search: 2024, beach", ((TextView) main.findViewById(R.id.filter_label)).getText().toString());

        // Empty text with position 2 (2023) filters by year alone, leaving only Summer.
        search(main, "", 2);
        assertEquals(1, list.getCount());
        assertEquals("Summer", rowText(list, 0, R.id.title));

        // Clearing brings back all three notes after 1000 ms and hides the result bar.
        main.findViewById(R.id.clear_search).performClick();
        idle(1000);
        assertEquals(3, list.getCount());
        assertEquals(View.GONE, main.findViewById(R.id.search_result).getVisibility());
    }

    @Test
    public void syncSendsLocalNotesAndBringsBackAnotherDevicesNotes() {
        String token = server.addAccount("ann@example.com", "secret1");
        store().edit().putString("token", token).putString("email", "ann@example.com").commit();
        // The account already has one note on the server. The local note has no rid yet, and its
        // '&' must reach the server unchanged.
        String otherRid = server.addNote("ann@example.com", "2024-02-03", "From the tablet", "Hello");
        addNote("2024-02-04", "From the phone", "Hi & bye", null);

        // startMain's wait also covers the start-up sync. Afterwards the list has both notes and
        // the local body is on the server once. Every local row then has a rid and synced set, and
        // the server note has arrived with its rid.
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.note_list);
        assertEquals(2, list.getCount());
        assertEquals(1, server.notes("ann@example.com").stream().filter(n -> "Hi & bye".equals(n.get("body"))).count());
        assertEquals(0, count("SELECT COUNT(*) FROM notes WHERE rid IS NULL OR synced IS NULL"));
        assertEquals(1, count("SELECT COUNT(*) FROM notes WHERE rid = '" + otherRid + "' AND title = 'From the tablet'"));
        assertNotNull(store().getString("last_sync", null));
        // A clean sync leaves the row's sync error mark hidden.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.sync_error).getVisibility());

        // A token the server no longer knows: "No diary".
        store().edit().putString("token", "stale").commit();
        // setup alone is enough for the failed sync's toast to be there; no idle is called before
        // reading it.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(context.getString(R.string.sync_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalizeStoresTheStylesThatTheListAndEditorUse() {
        PersonalizeActivity styles = Robolectric.buildActivity(PersonalizeActivity.class).setup().get();

        styles.findViewById(R.id.change_text).performClick();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The colour picker confirmed without a change stores #000000.
        assertEquals("#000000", store().getString("text_color", null));

        styles.findViewById(R.id.select_font).performClick();
        ListView fonts = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Font list item 1 stores serif.
        shadowOf(fonts).performItemClick(1);
        assertEquals("serif", store().getString("font", null));

        ((SeekBar) styles.findViewById(R.id.seek_bar)).setProgress(5);
        // SeekBar progress 5 is stored as text size 22, not as 5.
        assertEquals(22, store().getInt("text_size", 0));

        CheckBox lines = styles.findViewById(R.id.editor_lines);
        // The editor lines box starts checked, and a click stores false.
        assertTrue(lines.isChecked());
        lines.performClick();
        assertFalse(store().getBoolean("lines", true));

        // A colour button stores its colour as the background.
        ((ViewGroup) styles.findViewById(R.id.color_buttons)).getChildAt(2).performClick();
        // Child 2 of the colour row stores #E3F2FD as the background colour.
        assertEquals("#E3F2FD", store().getString("background_color", null));

        // A tap on a locked icon reaches its play button, which offers the video (none ever loads
        // here), not the icon's install; the icon stays locked.
        View install = styles.findViewById(R.id.icon_install_blue);
        // The tap is sent to the parent cell at the install view's centre, using the cell's
        // coordinates from getLeft and getTop. The cell's own touch handling then picks which
        // child receives it.
        ViewGroup cell = (ViewGroup) install.getParent();
        float x = install.getLeft() + install.getWidth() / 2f, y = install.getTop() + install.getHeight() / 2f;
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // idle(0) delivers the toast from the play button.
        idle(0);
        assertEquals(context.getString(R.string.video_not_ready), ShadowToast.getTextOfLatestToast());
        assertFalse(store().getBoolean("icon_blue", false));

        // A text colour is written straight to the store. The list row and a new editor must both
        // use it, together with the serif font and size 22 stored above.
        store().edit().putString("text_color", "#1E88E5").commit();
        addNote("2024-05-01", "Styled", "Body", null);
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.note_list);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        // The stored #1E88E5 has no alpha part and is applied fully opaque, as 0xFF1E88E5.
        assertEquals(0xFF1E88E5, title.getCurrentTextColor());
        assertEquals(android.graphics.Typeface.create("serif", android.graphics.Typeface.NORMAL), title.getTypeface());

        // Built with no intent, that is for a new note, which still takes the stored styles.
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class).setup().get();
        TextView body = note.findViewById(R.id.body);
        // getTextSize is in pixels, so size 22 is multiplied by the display's scaledDensity before
        // comparing.
        assertEquals(22f * body.getResources().getDisplayMetrics().scaledDensity, body.getTextSize(), 0.01f);
        assertEquals(0xFF1E88E5, body.getCurrentTextColor());
    }

    @Test
    public void theDrawerOpensEachScreenAndTheAccountEntry() {
        MainActivity main = startMain();
        // items and screens are parallel: drawer item i must start screens[i], and each check
        // consumes the intent just started.
        int[] items = {R.id.nav_premium, R.id.nav_codelock, R.id.nav_reminder, R.id.nav_style, R.id.nav_rate,
                R.id.nav_feedback, R.id.nav_about};
        Class<?>[] screens = {InAppBillingActivity.class, CodelockSetupActivity.class, ReminderActivity.class,
                PersonalizeActivity.class, RateAndReviewActivity.class, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_recommend));
        // Recommend wraps a send intent in a chooser, and the inner intent carries share_text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        // No browser here: the page link says it could not open.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_facebook));
        // Only the prefix is checked, since the rest of the message follows the link.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open: "));

        // The account button opens the interim screen while no token is stored, and the options
        // screen once one is. Only the token is stored here, without an email.
        main.findViewById(R.id.nav_button).performClick();
        assertEquals(CloudInterimActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        store().edit().putString("token", server.addAccount("ann@example.com", "secret1")).commit();
        main.findViewById(R.id.nav_button).performClick();
        assertEquals(CloudOptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncMergesChangesAndDeletionsBothWays() {
        String token = server.addAccount("ann@example.com", "secret1");
        store().edit().putString("token", token).putString("email", "ann@example.com").commit();
        // Three local-only notes. The first startMain uploads all three, and kept's rid is then
        // read back from its local row.
        String edited = addNote("2024-02-01", "Draft", "One", null);
        String deleted = addNote("2024-02-02", "Mistake", "Two", null);
        String kept = addNote("2024-02-03", "Kept", "Three", null);
        startMain();
        assertEquals(3, server.notes("ann@example.com").size());
        String keptRid = DiaryDatabase.getInstance(context).getNote(kept).get("rid");

        // Here: one note edited, one deleted. Another device of the account deletes the third.
        ContentValues change = new ContentValues();
        // The edit is marked by clearing synced, and markNoteDeleted marks the second note as
        // deleted.
        change.put("title", "Final");
        change.putNull("synced");
        DiaryDatabase.getInstance(context).updateNote(edited, change);
        DiaryDatabase.getInstance(context).markNoteDeleted(deleted);
        // The other device is a second token for the same account. It sends a sync/multiple
        // request through Analytics.request, with an empty last_sync and a changes object whose
        // deleted list names kept's rid. The assertion only requires that some response came back.
        java.util.HashMap<String, String> other = new java.util.HashMap<>();
        other.put("token", server.addAccount("ann@example.com", "secret1"));
        other.put("last_sync", "");
        other.put("changes", "{\"added\":[],\"updated\":[],\"deleted\":[{\"id\":\"9\",\"rid\":\"" + keptRid + "\"}]}");
        assertNotNull(com.bratevan.diary.core.Analytics.request(context, "sync/multiple", other));

        // The second sync merges both ways: the server keeps only "Final", and both the local and
        // the remote deletion take effect. The delete log is emptied, and the one local row left
        // is "Final" with synced 1.
        MainActivity main = startMain();
        assertEquals(1, server.notes("ann@example.com").size());
        assertEquals("Final", server.notes("ann@example.com").get(0).get("title"));
        assertEquals(0, count("SELECT COUNT(*) FROM delete_log"));
        assertEquals(1, count("SELECT COUNT(*) FROM notes"));
        assertEquals(1, count("SELECT COUNT(*) FROM notes WHERE title = 'Final' AND synced = 1"));
        assertEquals(1, ((ListView) main.findViewById(R.id.note_list)).getCount());
    }
}
