/*
 * Implementations must accept null as well as a text.
 */
package com.syvovan.iWeather.util;

/**
 * Receives the AQI text of an AqiTask, or null when there is none.
 */
public interface AqiCallback {
	void onAqiLoaded(String aqiText);
}
