/*
 * HttpCallback bound to an iWeather instance that overrides none of its methods.
 */
package com.syvovan.iWeather;

import org.net.http.client.HttpCallback;

final class WeatherBaseCallback extends HttpCallback {
	final iWeather weather;

	WeatherBaseCallback(iWeather weather) {
		this.weather = weather;
	}
}
