package com.bratevan.diary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.bratevan.diary.database.DiaryDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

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
}
