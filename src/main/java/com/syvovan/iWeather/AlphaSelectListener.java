/*
 * Handles a pick in the main-screen transparency dialog: it stores the index on the settings
 * activity, applies it, saves it as text and closes the dialog.
 */
package com.syvovan.iWeather;

import android.content.DialogInterface;

import com.syvovan.iWeather.util.WeatherHelper;

/**
 * 设置面板，主界面透明度的选择事件监听器。 
 */
final class AlphaSelectListener implements DialogInterface.OnClickListener {

	final SettingsActivity activity;

	AlphaSelectListener(SettingsActivity setting) {
		this.activity = setting;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.alphaIndex = which;
		activity.applyAlpha(which);
		WeatherHelper.saveValue(activity, "Settings.Alpha", which + "");
		activity.dialog.dismiss();
	}

}
