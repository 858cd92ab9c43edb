package com.syvovan.iWeather;

import android.content.Context;
import android.widget.LinearLayout;

import com.syvovan.iWeather.bean.WeatherInfo;

/** SKELETON */
public class WeatherLayout extends LinearLayout {
	Context context;
	String cityNo;
	WeatherHttpCallback httpCallback = new WeatherHttpCallback(this);
	WeatherInfo weatherInfo;
	public WeatherLayout(Context context) { super(context); this.context = context; }
	public void setCityCode(String code) { cityNo = code; }
	public String getShareText() { return ""; }
	void onResponse() {}
	void updateViews() {}
	void onLoadFailed() {}
	void showToast(String s) {}
	void handleResult(String s) {}
}
