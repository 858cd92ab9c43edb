package com.syvovan.iWeather;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.syvovan.iWeather.util.WeatherHelper;

final class MainHandler extends Handler {
	final iWeather weather;

	MainHandler(iWeather paramiWeather) {
		this.weather = paramiWeather;
	}

	public final void handleMessage(Message message) {
		switch (message.what) {
		case 10001:
			this.weather.chooseCity(((Integer) message.obj).intValue());
			break;
		case 1000200:
			this.weather.pager.showPage(this.weather.currentIndex);
			break;
		case 2000200:
			WeatherHelper
					.showMessage(this.weather, message.getData().getString("msg"), message
							.getData().getString("url"));
			// falls through
		case 3000200:
			this.weather.onInitFinished();
			boolean showHelp = Boolean.parseBoolean(WeatherHelper.getPref(weather,
					"showHelp", "true"));
			if (showHelp) {
				Intent helpIntent = new Intent(weather, WebActivity.class);
				helpIntent.putExtra("url", "http://mirror-two.example/help.html");
				weather.startActivity(helpIntent);
				WeatherHelper.setPref(weather, "showHelp", "false");
			}
			break;
		}
	}
}
