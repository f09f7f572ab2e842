/*
 * The store path tries the store app first, then a browser, then the in-app RateWithGooglePlay
 * info screen. Store jumps and the rating events go both to the analytics object and to logEvent.
 * Any result from a screen started here makes this activity report RESULT_OK and close, so each
 * visit ends after one rating.
 */
package com.bratevan.diary.activity.rating;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RatingBar;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.rating.result.RateWithGooglePlay;
import com.bratevan.diary.activity.rating.result.Rating1;
import com.bratevan.diary.activity.rating.result.Rating2;
import com.bratevan.diary.activity.rating.result.Rating3;
import com.bratevan.diary.activity.rating.result.Rating4;
import com.bratevan.diary.activity.rating.result.Rating5;

import base.BaseActivity;

import util.AppLog;

/**
 * Rating screen. The chosen star value is saved and opens either the store page or a result screen
 * for that rating.
 */
public class RateAndReview extends BaseActivity {
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // private methods

    private void openPlayStore() {
        // create an intent to open google play intent
        final PackageManager packageManager = getPackageManager();
        // Two intents for the same listing: the market scheme for the store app and a web URL as
        // fallback.
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=com.bratevan.diary"));
        webIntent.setData(Uri.parse(getString(R.string.url_google_play)));

        // check google play market
        if (marketIntent.resolveActivity(packageManager) != null) {
            analytics.logEvent("rating_goto_gplay_market", new Bundle());
            logEvent("rating_goto_gplay_market");

            // The rated flag is set only once an app to open the listing was found; the no-client
            // path leaves it unset.
            prefs.markRatedInStore();

            // Request codes are 67 for the app, 68 for the web and 69 for the info screen;
            // onActivityResult treats them all alike.
            startActivityForResult(marketIntent, 67);
        } else {
            // check Browser
            if (webIntent.resolveActivity(packageManager) != null) {
                logEvent("rating_goto_gplay_web");
                analytics.logEvent("rating_goto_gplay_web", new Bundle());

                prefs.markRatedInStore();

                startActivityForResult(webIntent, 68);
            } else {
                // show failure
                logEvent("rating_no_client|" + "rating_no_client_default");
                // The local log gets both event names joined by a bar, while analytics gets only
                // the default one.
                analytics.logEvent("rating_no_client_default", new Bundle());

                startForResult(RateWithGooglePlay.class, 69);
            }
        }
    }

    /**
     * Both rb and the listener's bar are passed in; the saved value reads rb, while the branches
     * below compare the float rating argument.
     */
    private void onRatingChanged(RatingBar ratingBar0, RatingBar ratingBar, float rating, boolean fromUser) {
        AppLog.log("change value is " + ratingBar0.getRating() + ", " + rating);

        // save rating
        int rate = Float.valueOf(ratingBar0.getRating()).intValue();
        // The star value is truncated before saving, e.g. 3.5 becomes "3", stored as a string
        // under "rating".
        saveSetting("rating", Integer.valueOf(rate).toString());

        // analytics
        String eventName = "rating_" + rate;
        analytics.logEvent(eventName, new Bundle());

        // check rating: from the minimum store rating up, the store opens in place of the result screen
        if(rating >= prefs.getMinStoreRating()) {
            openPlayStore();
        } else if(rating == 5.0f) {
            // Below the threshold only exact whole values match. With a threshold of 4, a 3.0
            // rating logs rating_above_2 and opens Rating3 with code 72, while 2.5 or 0 opens
            // nothing. Ratings 3 to 5 log rating_above_2 in addition to rating_N.
            analytics.logEvent("rating_above_2", new Bundle());
            startForResult(Rating5.class, 74);
        }else if(rating == 4.0f) {
            analytics.logEvent("rating_above_2", new Bundle());
            startForResult(Rating4.class, 73);
        } else if(rating == 3.0f) {
            analytics.logEvent("rating_above_2", new Bundle());
            startForResult(Rating3.class, 72);
        } else if(rating == 2.0f) {
            startForResult(Rating2.class, 71);
        } else if(rating == 1.0f) {
            startForResult(Rating1.class, 70);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // protected methods

    // ## OVERRIDE ## //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // always return ok when receiving a results
        setResult(RESULT_OK);
        // Runs for any request code, e.g. 67 from the store app, and a cancelled child still ends
        // in RESULT_OK and finish.
        finish();
    }

    // ## OVERRIDE ## //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_and_review);

        // apply custom title
        setToolbarTitle(R.string.rate_and_review);

        // link variables
        final RatingBar rb = (RatingBar) findViewById(R.id.rating_bar);

        // add events
        rb.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> onRatingChanged(rb, ratingBar, rating, fromUser));

        // Called on every onCreate, recreation included, since nothing checks savedInstanceState
        // here.
        prefs.onRatingScreenOpened();
    }

    // ## OVERRIDE ## //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed(); // invoke android super.onBackPressed(); method
                break;
        }
        // Returning true for every item marks all of them handled, not only the home button.
        return true;
    }
}
