package com.bratevan.diary.activity;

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
import android.widget.CheckBox;
import android.widget.RatingBar;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.rating.RateAndReview;
import com.bratevan.diary.activity.rating.result.RateWithGooglePlay;
import com.bratevan.diary.activity.settings.ColorsAndStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The rules the feature screens rest on: the rating thresholds, the colours' config hash. */
@RunWith(RobolectricTestRunner.class)
public class FeatureRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private void addViewer(String name, String scheme) {
        ComponentName viewer = new ComponentName("org.example." + name, "org.example." + name + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Rates on a new screen; returns what it started, the last first. */
    private Intent[] rate(int stars) {
        RateAndReview screen = Robolectric.buildActivity(RateAndReview.class).setup().get();
        ((RatingBar) screen.findViewById(R.id.rating_bar)).setRating(stars);
        Intent last = shadowOf(screen).getNextStartedActivity();
        Intent first = shadowOf(screen).getNextStartedActivity();
        assertNull(shadowOf(screen).getNextStartedActivity());
        return first == null ? new Intent[] {last} : new Intent[] {last, first};
    }

    @Test
    public void eachRatingOpensItsResultAndFourOrMoreTheStore() {
        // With no store app and no browser, a high rating ends on RateWithGooglePlay, unmarked.
        Intent[] started = rate(4);
        assertEquals(RateWithGooglePlay.class.getName(), started[0].getComponent().getClassName());
        assertEquals("com.bratevan.diary.activity.rating.result.Rating4", started[1].getComponent().getClassName());
        assertFalse(app.getSharedPreferences("diary", Context.MODE_PRIVATE).getBoolean("rated", false));

        // A browser only: the web listing.
        addViewer("browser", "https");
        started = rate(5);
        assertEquals(Uri.parse(app.getString(R.string.url_google_play)), started[0].getData());

        // The store app: 1 to 3 open only their result, 4 and 5 the store listing as well.
        addViewer("store", "market");
        for (int stars = 1; stars <= 5; stars++) {
            started = rate(stars);
            String result = started[started.length - 1].getComponent().getClassName();
            assertEquals("com.bratevan.diary.activity.rating.result.Rating" + stars, result);
            assertEquals("stars " + stars, stars >= 4 ? 2 : 1, started.length);
            if (stars >= 4) {
                assertEquals(Uri.parse("market://details?id=com.bratevan.diary"), started[0].getData());
            }
        }
        assertTrue(app.getSharedPreferences("diary", Context.MODE_PRIVATE).getBoolean("rated", false));
        assertEquals("5", app.getSharedPreferences("diary", Context.MODE_PRIVATE).getString("rating", null));
    }

    private static List<String> trackedSettings() {
        List<String> settings = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Event")) {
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
        ShadowLog.clear();
        ColorsAndStyle unchanged = Robolectric.buildActivity(ColorsAndStyle.class).setup().get();
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        ColorsAndStyle undone = Robolectric.buildActivity(ColorsAndStyle.class).setup().get();
        toggleLines(undone);
        toggleLines(undone);
        undone.onBackPressed();
        assertTrue(trackedSettings().isEmpty());

        // A change made before the screen is recreated still counts on leaving.
        ActivityController<ColorsAndStyle> rotated = Robolectric.buildActivity(ColorsAndStyle.class).setup();
        toggleLines(rotated.get());
        rotated.recreate();
        rotated.get().onBackPressed();
        assertEquals(1, trackedSettings().size());
        assertEquals("#3F51B5|-16777216|sans-serif|17|0|1|pink", trackedSettings().get(0));

        // The toolbar's Up leaves the same way.
        ColorsAndStyle up = Robolectric.buildActivity(ColorsAndStyle.class).setup().get();
        up.findViewById(R.id.list_style_2).performClick();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals("#3F51B5|-16777216|sans-serif|17|0|2|pink", trackedSettings().get(1));
    }
}
