/*
 * Shows a rating prompt that sends happy users to the store listing and unhappy users to the
 * feedback screen, and finishes itself on either path. openStoreListing tries the market app
 * first, then the web listing, and marks the app rated only when one of them can be opened.
 * Touching the rating bar and pressing the happy button both lead there, while the unhappy button
 * marks the app rated and opens FeedbackActivity. Each creation records a view of this screen in
 * userInfo.
 */
package com.bratevan.diary.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity2;

public class RateAndReviewActivity extends BaseActivity2 {

  /**
   * Checks each intent with resolveActivity before starting it. A device without a store app uses
   * the browser, and one with neither shows a message instead of throwing
   * ActivityNotFoundException.
   */
  private void openStoreListing() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=com.bratevan.diary"));
    Intent webIntent = new Intent(Intent.ACTION_VIEW);
    webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.bratevan.diary"));
    PackageManager pm = getPackageManager();
    if (intent.resolveActivity(pm) != null) {
      userInfo.markRated();
      startActivity(intent);
    } else if (webIntent.resolveActivity(pm) != null) {
      userInfo.markRated();
      startActivity(webIntent);
    } else {
      showMessage("Please use Google Play App to rate this app");
    }
    // Finishes in all three branches, including when nothing could be opened.
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_rate_and_review);
    findViewById(R.id.happy_buttons).setVisibility(View.VISIBLE);
    ((TextView) findViewById(R.id.tb_title)).setText(R.string.rate_and_review);

    findViewById(R.id.tb_back)
        .setOnClickListener(
            new android.view.View.OnClickListener() {
              public void onClick(View v) {
                finish();
              }
            });

    findViewById(R.id.rating_bar)
        .setOnTouchListener(
            new View.OnTouchListener() {
              @Override
              @SuppressLint("ClickableViewAccessibility")
              public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                  openStoreListing();
                }
                // Consuming every touch keeps the bar from changing its rating; only lifting the
                // finger opens the store.
                return true;
              }
            });

    findViewById(R.id.happy)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                openStoreListing();
              }
            });

    findViewById(R.id.unhappy)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                userInfo.markRated();
                Intent intent = new Intent(RateAndReviewActivity.this, FeedbackActivity.class);
                startActivityForResult(intent, 0);
                finish();
              }
            });

    // Counted on every onCreate, including when the activity is recreated after a configuration
    // change.
    userInfo.recordRateScreenView();
  }
}
