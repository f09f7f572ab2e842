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
import android.widget.RatingBar;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.rating.RateAndReview;
import com.bratevan.diary.activity.rating.result.RateWithGooglePlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the feature screens rest on: the rating thresholds. */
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
}
