/*
 * Relays a WebView's page-load start and finish to its WebActivity, and keeps every clicked link
 * loading inside that same view instead of passing it to another app.
 */
package com.syvovan.iWeather;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ActivityWebViewClient extends WebViewClient {
	final WebActivity activity;

	ActivityWebViewClient(WebActivity activity) {
		this.activity = activity;
	}

	public final void onPageFinished(WebView view, String url) {
		this.activity.onPageLoaded();
	}

	public final void onPageStarted(WebView view, String url,
			Bitmap favicon) {
		this.activity.onPageLoading();
	}

	public final boolean shouldOverrideUrlLoading(WebView view,
			String url) {
		view.loadUrl(url);
		return true;
	}
}
