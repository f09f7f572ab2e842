package com.bratevan.diary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.ActionMenuView;

import com.bratevan.diary.database.DiaryDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The setup and steps several test classes share. */
public final class Fixtures {

    private Fixtures() {
    }

    /** The one preferences store of the newer families. */
    public static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("diary", Context.MODE_PRIVATE);
    }

    /** A code lock with its question and answer, and the recovery email (null for none). */
    public static void storeLock(String code, String email) {
        store().edit().putString("codelock", code).putString("codelock_question", "In which city were you born?")
                .putString("codelock_answer", "Paris").putString("codelock_email", email).commit();
    }

    /** The database helper is a process singleton; each test's app gets its own. */
    public static void freshDatabase() {
        ReflectionHelpers.setStaticField(DiaryDatabase.class, "instance", null);
    }

    /** A note the server has (rid r7, synced) as the only note, and a logged deletion (r8). */
    public static SQLiteDatabase notesWithSyncState() {
        SQLiteDatabase db = DiaryDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.delete("notes", null, null);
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
        return db;
    }

    /** The number a COUNT query answers. */
    public static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view, lets the server call finish and returns the screen started next. */
    public static ShadowActivity.IntentForResult click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    public static void assertScreen(Class<?> expected, int requestCode, ShadowActivity.IntentForResult started) {
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    /** The shown controls that nothing listens to: clickable views with no click listener and check
     *  boxes with no change listener (text fields and the action bar's menu aside). */
    public static List<String> deadControls(View view) {
        List<String> dead = new ArrayList<>();
        if (!view.isShown() || view instanceof ActionMenuView) {
            return dead;
        }
        boolean listened = view instanceof CompoundButton
                ? ReflectionHelpers.getField(view, "mOnCheckedChangeListener") != null : view.hasOnClickListeners();
        if (view.isClickable() && !(view instanceof EditText) && !listened) {
            dead.add(view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            dead.addAll(deadControls(((ViewGroup) view).getChildAt(i)));
        }
        return dead;
    }
}
