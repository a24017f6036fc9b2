/*
 * Shows a web page in a WebView with JavaScript enabled, loading the URL passed in the launching
 * intent's "url" extra.
 */
package com.zalvavik.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NotificationActivity extends Activity {
	WebView m_NotificationWebView;
	String m_strUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);

		m_strUrl = this.getIntent().getStringExtra("url");

		m_NotificationWebView = (WebView) findViewById(R.id.notificationwebview);
		m_NotificationWebView.getSettings().setJavaScriptEnabled(true);
		m_NotificationWebView.loadUrl(m_strUrl);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser app.
		m_NotificationWebView.setWebViewClient(new WebViewClient());
	}
}
