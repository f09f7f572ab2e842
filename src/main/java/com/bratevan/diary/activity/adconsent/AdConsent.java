/*
 * Asks the user for ad consent. The accept button stores "1" through prefs.setAdConsent and the
 * decline button stores "0", and either button closes the screen. An underlined link opens
 * AdProviders without closing this screen, so the user returns here to choose.
 */
package com.bratevan.diary.activity.adconsent;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratevan.diary.R;
import base.BaseActivity;

public class AdConsent extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_consent);

        TextView link = (TextView) findViewById(R.id.link);

        SpannableString content = new SpannableString(getString(R.string.learn_how));
        // The span runs from 0 to the full length, so the whole label is underlined and the plain
        // TextView reads as a link; a flags value of 0 sets no special span behaviour.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        link.setText(content);

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AdConsent.this, AdProviders.class));
            }
        });

        Button yes = (Button) findViewById(R.id.yes_accept);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.setAdConsent("1");
                finish();
            }
        });

        Button no = (Button) findViewById(R.id.no_decline);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.setAdConsent("0");
                finish();
            }
        });
    }
}
