/*
 * AqiCallback that forwards a loaded value to WeatherLayout.handleResult and silently drops a null
 * one.
 */
package com.syvovan.iWeather;

import com.syvovan.iWeather.util.AqiCallback;

final class WeatherLayoutListener implements AqiCallback {
	final WeatherLayout layout;

	WeatherLayoutListener(WeatherLayout layout) {
		this.layout = layout;
	}

	@Override
	public final void onAqiLoaded(String value) {
		if (value != null)
			this.layout.handleResult(value);
	}
}
