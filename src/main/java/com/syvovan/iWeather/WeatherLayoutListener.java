package com.syvovan.iWeather;

import com.syvovan.iWeather.util.ResultListener;

final class WeatherLayoutListener implements ResultListener {
	final WeatherLayout layout;

	WeatherLayoutListener(WeatherLayout paramWeatherLayout) {
		this.layout = paramWeatherLayout;
	}

	@Override
	public final void onResult(String value) {
		if (value != null)
			this.layout.handleResult(value);
	}
}
