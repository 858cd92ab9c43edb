/*
 * Dispatches iWeather's deferred UI work by message code, taking arguments from the message
 * itself: an Integer index in obj for 10001, the shared currentIndex field for 1000200, and "msg"
 * and "url" bundle strings for 2000200.
 */
package com.syvovan.iWeather;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.syvovan.iWeather.util.WeatherHelper;

final class MainHandler extends Handler {
	final iWeather weather;

	MainHandler(iWeather weather) {
		this.weather = weather;
	}

	public final void handleMessage(Message message) {
		switch (message.what) {
		case 10001:
			this.weather.removeCity((Integer) message.obj);
			break;
		case 1000200:
			this.weather.pager.showPage(this.weather.currentIndex);
			break;
		case 2000200:
			WeatherHelper
					.showUpgradeDialog(this.weather, message.getData().getString("msg"), message
							.getData().getString("url"));
			break;
		case 3000200:
			iWeather.initViews(this.weather);
			// The setting is stored as a string and defaults to "true" when missing; saving
			// "false" right after launching the help page means it opens only on the first run
			// that reaches this message.
			boolean showHelp = Boolean.parseBoolean(WeatherHelper.getSetting(weather,
					"showHelp", "true"));
			if (showHelp) {
				Intent helpIntent = new Intent(weather, WebActivity.class);
				helpIntent.putExtra("url", "http://mirror-two.example/help.html");
				weather.startActivity(helpIntent);
				WeatherHelper.saveValue(weather, "showHelp", "false");
			}
			break;
		}
	}
}
