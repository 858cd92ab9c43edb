/*
 * Passes the update link, the message, whether a newer version exists and the manual flag.
 */
package com.syvovan.iWeather.util;

/**
 * Receives the result of an UpdateChecker run.
 */
public interface UpdateListener {
	void onUpdateChecked(String url, String msg, boolean hasNew, boolean manual);
}
