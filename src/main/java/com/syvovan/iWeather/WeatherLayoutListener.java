package com.syvovan.iWeather;

import com.syvovan.iWeather.util.AqiCallback;

final class WeatherLayoutListener implements AqiCallback {
	final WeatherLayout layout;

	WeatherLayoutListener(WeatherLayout paramWeatherLayout) {
		this.layout = paramWeatherLayout;
	}

	@Override
	public final void onAqiLoaded(String value) {
		if (value != null)
			this.layout.handleResult(value);
	}
}
