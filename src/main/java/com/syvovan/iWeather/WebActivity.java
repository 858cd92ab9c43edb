/*
 * Sets up one WebView with JavaScript on, a page client and a download listener, each bound to
 * this activity, and listens for DownloadManager completion broadcasts while the activity lives.
 * onPageLoading and onPageLoaded show and hide the loading bar.
 */
package com.syvovan.iWeather;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * Shows the "url" extra in a WebView, or the apps page when there is none. Skin zips that a page
 * offers are installed through SkinDownloadListener and DownloadCompleteReceiver.
 */
public class WebActivity extends Activity {
	SkinInstallCallback installCallback = new SkinInstallCallback(this);
	private DownloadCompleteReceiver downloadReceiver = new DownloadCompleteReceiver(this);
	private View loadingBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		loadingBar = findViewById(R.id.loadingBar);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ActivityWebViewClient(this));
		webView.setDownloadListener(new SkinDownloadListener(this));
		String url = getIntent().getStringExtra("url");
		if (url == null)
			url = "http://site.example/apps.html";
		webView.loadUrl(url);
		// Registered here and unregistered in onDestroy; the two must stay paired, because
		// unregistering a receiver that was never registered throws.
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	void onPageLoading() {
		loadingBar.setVisibility(View.VISIBLE);
	}

	void onPageLoaded() {
		loadingBar.setVisibility(View.GONE);
	}
}
