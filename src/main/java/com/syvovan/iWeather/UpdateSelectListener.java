/*
 * Handles a pick in the update-frequency dialog: it records the index on the settings activity,
 * applies it, saves it as text under Settings.update and closes the shared dialog.
 */
package com.syvovan.iWeather;

import android.content.DialogInterface;

import com.syvovan.iWeather.util.WeatherHelper;

/**
 * 设置面板，更新选项的选择事件监听器。 
 */
final class UpdateSelectListener implements DialogInterface.OnClickListener {
	
	final SettingsActivity activity;

	UpdateSelectListener(SettingsActivity setting) {
		this.activity = setting;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.updateFreqIndex = which;
		activity.applyUpdateFreq(which);
		WeatherHelper.saveValue(activity, "Settings.update", which + "");
		activity.dialog.dismiss();
	}

}
