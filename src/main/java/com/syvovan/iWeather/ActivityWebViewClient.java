package com.syvovan.iWeather;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ActivityWebViewClient extends WebViewClient {
	final WebActivity activity;

	ActivityWebViewClient(WebActivity paramWebActivity) {
		this.activity = paramWebActivity;
	}

	public final void onPageFinished(WebView paramWebView, String paramString) {
		this.activity.onPageLoaded();
	}

	public final void onPageStarted(WebView paramWebView, String paramString,
			Bitmap paramBitmap) {
		this.activity.onPageLoading();
	}

	public final boolean shouldOverrideUrlLoading(WebView paramWebView,
			String paramString) {
		paramWebView.loadUrl(paramString);
		return true;
	}
}
