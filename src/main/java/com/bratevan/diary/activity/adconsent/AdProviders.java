/*
 * Shows ad provider information with two underlined links and a back button. Each link opens a web
 * page through an ACTION_VIEW intent, and the back button only closes the screen. No choice is
 * stored here, so AdConsent is back in front when this screen finishes.
 */
package com.bratevan.diary.activity.adconsent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratevan.diary.R;
import base.BaseActivity;

public class AdProviders extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_providers);

        TextView linkGoogle = (TextView) findViewById(R.id.link_google);
        TextView linkPrivacy = (TextView) findViewById(R.id.link_privacy);

        SpannableString contentGoogle = new SpannableString(getString(R.string.google));
        // The span covers index 0 to the text length, so the entire label is underlined to look
        // like a link.
        contentGoogle.setSpan(new UnderlineSpan(), 0, contentGoogle.length(), 0);
        linkGoogle.setText(contentGoogle);

        SpannableString contentPrivacy = new SpannableString(getString(R.string.how_diary_use_data));
        contentPrivacy.setSpan(new UnderlineSpan(), 0, contentPrivacy.length(), 0);
        linkPrivacy.setText(contentPrivacy);

        linkGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This page address is fixed in code, unlike the privacy link, which builds its
                // address from a resource.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.google.com/technologies/partner-sites"));
                startActivity(browserIntent);
            }
        });

        linkPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            // The address is the base_url resource followed by a fixed terms path with an app
            // query flag, so changing that resource moves this link.
            String url = getString(R.string.base_url) + "/accounts/signup/terms?app";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
