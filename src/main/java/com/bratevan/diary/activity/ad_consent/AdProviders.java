/*
 * Information screen with two underlined links that open web pages in an external browser, and a
 * button that closes it. One link opens a fixed Google policy page. The other builds its address
 * from the base_url string resource with a terms path appended.
 */
package com.bratevan.diary.activity.ad_consent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratevan.diary.R;

import base.CoreActivity;

public class AdProviders extends CoreActivity {


    private void openGooglePolicy(View view) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.google.com/technologies/partner-sites"));
        startActivity(browserIntent);
    }


    private void openPrivacyPolicy(View view) {

        // The host comes from the base_url resource, so this link follows whatever server the
        // resources name.
        String url = getString(R.string.base_url) + "/accounts/signup/terms?app";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }


    private void goBack(View view) {

        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_providers);

        TextView linkGoogle = (TextView) findViewById(R.id.link_google);
        TextView linkPrivacy = (TextView) findViewById(R.id.link_privacy);

        SpannableString content = new SpannableString(getString(R.string.google));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        linkGoogle.setText(content);

        // The variable is reused, but a new SpannableString is built, so each link keeps its own
        // underline span.
        content = new SpannableString(getString(R.string.how_diary_use_data));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        linkPrivacy.setText(content);

        linkGoogle.setOnClickListener(view -> openGooglePolicy(view));
        linkPrivacy.setOnClickListener(view -> openPrivacyPolicy(view));

        Button backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(view -> goBack(view));
    }
}
