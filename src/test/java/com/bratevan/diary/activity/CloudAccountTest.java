package com.bratevan.diary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bratevan.diary.R;
import com.bratevan.diary.database.DiaryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The cloud account screens, as MainActivity and each other start them. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences store() {
        return context.getSharedPreferences("diary", Context.MODE_PRIVATE);
    }

    private String text(int resId) {
        return context.getString(resId);
    }

    /** Each AsyncTask's background work runs as it starts; finishTasks() then delivers its result. */
    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void finishTasks() {
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void interimOpensSignUpOrLogin() {
        CloudInterimActivity interim = Robolectric.buildActivity(CloudInterimActivity.class).setup().get();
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
        assertEquals(text(R.string.base_url) + "/accounts/signup/terms?app", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "x");
        assertEquals(text(R.string.failed_to_load), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void optionsShowTheAccountStoreWifiOnlyAndOpenEachScreen() {
        store().edit().putString("token", "t1").putString("email", "ann@example.com").commit();
        CloudOptionsActivity options = Robolectric.buildActivity(CloudOptionsActivity.class).setup().get();
        assertEquals("ann@example.com", ((TextView) options.findViewById(R.id.email)).getText().toString());

        CheckBox wifiOnly = options.findViewById(R.id.wifi_only);
        assertFalse(wifiOnly.isChecked());
        wifiOnly.performClick();
        assertTrue(store().getBoolean("wifi_only", false));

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
        SQLiteDatabase db = DiaryDatabase.getInstance(context).getWritableDatabase();
        ContentValues note = new ContentValues();
        note.put("rid", "r7");
        note.put("date", "2024-05-01");
        note.put("title", "Title");
        note.put("body", "Body");
        note.put("synced", 1);
        db.insert("notes", null, note);
        ContentValues deletion = new ContentValues();
        deletion.put("rid", "r8");
        db.insert("delete_log", null, deletion);

        ActivityController<CloudDisconnectActivity> controller = Robolectric.buildActivity(CloudDisconnectActivity.class).setup();
        CloudDisconnectActivity disconnect = controller.get();
        disconnect.findViewById(R.id.yes).performClick();
        finishTasks();

        assertNull(store().getString("token", null));
        assertNull(store().getString("email", null));
        try (Cursor c = db.rawQuery("SELECT rid, synced, title FROM notes", null)) {
            assertTrue(c.moveToFirst());
            assertNull(c.getString(0));
            assertEquals(0, c.getInt(1));
            assertEquals("Title", c.getString(2));
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM delete_log", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        assertEquals(CloudDisconnectSuccessActivity.class.getName(), shadowOf(disconnect).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(disconnect).getResultCode());
        assertTrue(disconnect.isFinishing());

        CloudDisconnectSuccessActivity success = Robolectric.buildActivity(CloudDisconnectSuccessActivity.class).setup().get();
        assertEquals(text(R.string.cloud_disconnected), ((TextView) success.findViewById(R.id.tb_title)).getText().toString());
        success.findViewById(R.id.ok).performClick();
        assertTrue(success.isFinishing());
    }
}
