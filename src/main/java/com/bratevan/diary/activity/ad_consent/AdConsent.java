/*
 * Asks the user to accept or decline ads, storing the answer in preferences as the string "1" or
 * "0" and closing straight away. An underlined link opens AdProviders for details. Returning from
 * that screen leaves this one open with no answer recorded.
 */
package com.bratevan.diary.activity.ad_consent;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratevan.diary.R;

import base.CoreActivity;

public class AdConsent extends CoreActivity {


    private void openProviders(View view) {

        Intent intent = new Intent(this, AdProviders.class);
        startActivity(intent);
    }


    private void acceptAds(View view) {

        prefs.setAdConsent("1");
        finish();
    }


    private void declineAds(View view) {

        prefs.setAdConsent("0");
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_consent);

        TextView linkHowAdsWork = (TextView) findViewById(R.id.link);
        SpannableString content = new SpannableString(getString(R.string.learn_how));
        // Underlines the whole text, from index 0 to its length, so it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        linkHowAdsWork.setText(content);
        linkHowAdsWork.setOnClickListener(view -> openProviders(view));

        Button yesButton = (Button) findViewById(R.id.yes_accept);
        yesButton.setOnClickListener(view -> acceptAds(view));

        Button noButton = (Button) findViewById(R.id.no_decline);
        noButton.setOnClickListener(view -> declineAds(view));
    }
}
