package com.syvovan.iWeather;

import android.app.Activity;

/** SKELETON */
public class WebActivity extends Activity {
	SkinInstallCallback installCallback = new SkinInstallCallback(this);
	void onPageLoading() {}
	void onPageLoaded() {}
}
