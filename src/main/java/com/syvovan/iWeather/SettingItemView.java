package com.syvovan.iWeather;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** SKELETON */
public class SettingItemView extends LinearLayout {
	public SettingItemView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setSummary(String s) {}
	public void setChecked(boolean b) {}
}
