/*
 * Shows the terms of service from a bundled HTML asset: the Norwegian page when the locale
 * language is "no", ignoring case, and the English page for every other language. The page
 * background is made transparent, and the action bar home button closes the screen.
 */
package com.bratevan.diary.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.bratevan.diary.R;

import java.util.Locale;

public class TosActivity extends TrackedActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tos);
		
		WebView webview = (WebView) findViewById(R.id.webview);
		findViewById(R.id.web_view).setVisibility(View.GONE);
		log("Lang: " + Locale.getDefault().getLanguage() + ", Country: " + Locale.getDefault().getCountry());
		// Compared without regard to case, so "no" and "NO" both select the Norwegian page.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("NO")) {
			webview.loadUrl("file:///android_asset/tos_no.html");	
		} else {		
			webview.loadUrl("file:///android_asset/tos_en.html");
		}
		webview.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            result = true;
	            break;
	        default:
	             result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
