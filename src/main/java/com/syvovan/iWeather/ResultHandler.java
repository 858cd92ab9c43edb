/*
 * Runs on the looper it was built on, so the dialog opens there whatever thread sent the message.
 */
package com.syvovan.iWeather;

import android.os.Handler;
import android.os.Message;

import com.syvovan.iWeather.util.WeatherHelper;

/**
 * Shows the upgrade dialog for the update result that SettingsActivity posts (MSG_UPDATE_RESULT).
 */
final class ResultHandler extends Handler {
	final SettingsActivity activity;

	ResultHandler(SettingsActivity setting) {
		this.activity = setting;
	}

	@Override
	public final void handleMessage(Message message) {
		// Other what values are ignored; the bundle carries the dialog text under "msg" and the
		// link under "url".
		if (message.what == 10000) {
			WeatherHelper.showUpgradeDialog(activity, message.getData().getString("msg"),
					message.getData().getString("url"));
		}
	}
}
