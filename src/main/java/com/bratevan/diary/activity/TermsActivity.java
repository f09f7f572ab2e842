/*
 * Shows the terms of service by loading a page under base_url into a WebView, and hides it with a
 * toast if loading fails.
 */
package com.bratevan.diary.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.BaseActivity2;

public class TermsActivity extends BaseActivity2 {

  @Override
  @SuppressLint("InlinedApi")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_tos);
    ((TextView) findViewById(R.id.tb_title)).setText(R.string.terms_of_service);

    findViewById(R.id.tb_back)
        .setOnClickListener(
            new android.view.View.OnClickListener() {
              public void onClick(View v) {
                finish();
              }
            });

    // Hides the view with id webview, which is a different view from the web_view loaded below.
    findViewById(R.id.webview).setVisibility(View.GONE);
    final WebView webView = (WebView) findViewById(R.id.web_view);
    // The URL is the base_url string resource followed by the terms path and a bare app query
    // parameter.
    webView.loadUrl(getString(R.string.base_url) + "/accounts/signup/terms?app");
    webView.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onReceivedError(
              WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            showToast(R.string.failed_to_load);
            // On an error the web view is hidden rather than left showing a failed page.
            webView.setVisibility(View.GONE);
          }
        });
  }
}
