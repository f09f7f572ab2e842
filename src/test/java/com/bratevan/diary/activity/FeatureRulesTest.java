/*
 * Checks three rules the feature screens rest on. A star rating opens a result screen or a store
 * listing, depending on which apps are registered to view market and https links. Leaving the
 * colours screen logs its config string under the "Event" tag only when it differs from the first
 * opening. An AES-CBC file imports on the Export screen only with its secret. Helpers register
 * viewer activities, read the logged settings back from ShadowLog, and drive the file picker and
 * the secret dialog.
 */
package com.bratevan.diary.activity;

import static com.bratevan.diary.Fixtures.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.export.Export;
import com.bratevan.diary.activity.rating.RateAndReview;
import com.bratevan.diary.database.DiaryDatabase;
import com.bratevan.diary.activity.rating.result.RateWithGooglePlay;
import com.bratevan.diary.activity.settings.ColorsAndStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import backup.CipherTextImportDialog;

/**
 * The rules the feature screens rest on: the rating thresholds, the colours' config hash, the
 * import of an encrypted file.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureRulesTest {

    /**
     * The viewers are added to this application's package manager, and rating state is read from
     * its "diary" preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private void addViewer(String name, String scheme) {
        // Registers an activity that handles ACTION_VIEW in the default category for the scheme;
        // registrations last for the rest of the test, so later rate() calls see every viewer
        // added so far.
        ComponentName viewer = new ComponentName("org.example." + name, "org.example." + name + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Rates on a new screen; returns the one screen it started. */
    private Intent rate(int stars) {
        // Setting the rating is the whole trigger; the null check on a second started activity
        // shows that each rating opens exactly one screen.
        RateAndReview screen = Robolectric.buildActivity(RateAndReview.class).setup().get();
        ((RatingBar) screen.findViewById(R.id.rating_bar)).setRating(stars);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertNull(shadowOf(screen).getNextStartedActivity());
        return started;
    }

    @Test
    public void eachRatingOpensItsResultOrFromFourTheStore() {
        // With no store app and no browser, a high rating ends on RateWithGooglePlay, unmarked.
        assertEquals(RateWithGooglePlay.class.getName(), rate(4).getComponent().getClassName());
        // A rating that found no listing to open leaves rated false.
        assertFalse(app.getSharedPreferences("diary", Context.MODE_PRIVATE).getBoolean("rated", false));

        // A browser only: the web listing.
        addViewer("browser", "https");
        // With only https handled, rating 5 opens the web listing from url_google_play.
        assertEquals(Uri.parse(app.getString(R.string.url_google_play)), rate(5).getData());

        // The store app: 1 to 3 open only their result, 4 and 5 only the store listing.
        addViewer("store", "market");
        // Once market is handled it wins over the browser for 4 and 5; ratings 1 to 3 each open
        // the result class named Rating plus the star count, so 2 opens Rating2.
        for (int stars = 1; stars <= 5; stars++) {
            Intent started = rate(stars);
            if (stars >= 4) {
                assertEquals(Uri.parse("market://details?id=com.bratevan.diary"), started.getData());
            } else {
                assertEquals("com.bratevan.diary.activity.rating.result.Rating" + stars, started.getComponent().getClassName());
            }
        }
        // The stored rating is the loop's last value, 5, kept as a string.
        assertTrue(app.getSharedPreferences("diary", Context.MODE_PRIVATE).getBoolean("rated", false));
        assertEquals("5", app.getSharedPreferences("diary", Context.MODE_PRIVATE).getString("rating", null));
    }

    private static List<String> trackedSettings() {
        List<String> settings = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Event")) {
            // Keeps only the pref_theme_color events and returns the text after the first '='.
            if (item.msg.startsWith("setting pref_theme_color|")) settings.add(item.msg.substring(item.msg.indexOf('=') + 1));
        }
        return settings;
    }

    private static void toggleLines(ColorsAndStyle screen) {
        CheckBox lines = screen.findViewById(R.id.editor_lines);
        lines.setChecked(!lines.isChecked());
    }

    @Test
    public void leavingTracksTheSettingOnlyWhenItDiffersFromTheFirstOpening() {
        // Clearing the log first makes the counts below cover this test only.
        ShadowLog.clear();
        ColorsAndStyle unchanged = Robolectric.buildActivity(ColorsAndStyle.class).setup().get();
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        ColorsAndStyle undone = Robolectric.buildActivity(ColorsAndStyle.class).setup().get();
        toggleLines(undone);
        toggleLines(undone);
        undone.onBackPressed();
        // Leaving unchanged, or with a change undone, logs nothing.
        assertTrue(trackedSettings().isEmpty());

        // A change made before the screen is recreated still counts on leaving.
        ActivityController<ColorsAndStyle> rotated = Robolectric.buildActivity(ColorsAndStyle.class).setup();
        toggleLines(rotated.get());
        // The toggle made before recreate still differs from the first opening's state, so leaving
        // logs it once.
        rotated.recreate();
        rotated.get().onBackPressed();
        assertEquals(1, trackedSettings().size());
        // This string and the one logged by the Up exit below differ only in their sixth field, 1
        // against 2.
        assertEquals("#3F51B5|-16777216|sans-serif|17|0|1|pink", trackedSettings().get(0));

        // The toolbar's Up leaves the same way.
        ColorsAndStyle up = Robolectric.buildActivity(ColorsAndStyle.class).setup().get();
        up.findViewById(R.id.list_style_2).performClick();
        // Up through android.R.id.home takes the same leave path as back and appends the second
        // entry.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals("#3F51B5|-16777216|sans-serif|17|0|2|pink", trackedSettings().get(1));
    }

    private static EditText findEditText(View view) {
        // A depth-first search that returns the first EditText found, which locates the secret
        // field by type in the dialog's view tree.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the file on the Export screen and answers the secret dialog with this secret. */
    private static void importWithSecret(Export export, File file, String secret) {
        export.findViewById(R.id.import_now).performClick();
        // The import button starts a picker for a result; replying with a file Uri acts as the
        // user choosing this file.
        Intent picker = shadowOf(export).getNextStartedActivityForResult().intent;
        shadowOf(export).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling lets the screen show the secret dialog fragment before it is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        CipherTextImportDialog asking = (CipherTextImportDialog) export.getSupportFragmentManager()
                .findFragmentByTag("RequestSecretDialogFragment");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) asking.getDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(secret);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive click lets the import attempt finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEncryptedFileImportsWithItsSecretOnly() throws Exception {
        // Plain export text holding one dated note between a DATE header and an END marker; after
        // a correct import the stored body is "Hidden".
        String text = "##### DATE: 2024-05-06 ##########\nSecret\n" + "-".repeat(40) + "\nHidden\n\n"
                + "##### END #######################\n\n\n\n";
        // The file is laid out as a 16-byte IV followed by the AES-CBC ciphertext, with the
        // SHA-256 digest of the secret as the key; the import is expected to read this layout.
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest("s3cret".getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] content = new byte[16 + body.length];
        System.arraycopy(iv, 0, content, 0, 16);
        System.arraycopy(body, 0, content, 16, body.length);
        File file = new File(app.getCacheDir(), "notes.enc");
        Files.write(file.toPath(), content);

        // The finally block closes the database and calls freshDatabase whatever the outcome.
        DiaryDatabase db = DiaryDatabase.getInstance(app);
        try {
            Export export = Robolectric.buildActivity(Export.class).setup().get();
            importWithSecret(export, file, "wrong");
            // A wrong secret gives the failure toast and stores no notes.
            assertEquals(app.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
            assertEquals(0, db.count());

            importWithSecret(export, file, "s3cret");
            // The right secret leads to a confirmation dialog; only its positive button adds the
            // note, so the count goes from 0 to 1 with body "Hidden".
            Dialog confirm = ShadowDialog.getLatestDialog();
            ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, db.count());
            assertEquals("Hidden", db.getNote("1").get("body"));
        } finally {
            db.close();
            freshDatabase();
        }
    }
}
