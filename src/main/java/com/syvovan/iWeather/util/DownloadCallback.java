/*
 * A single false covers both a failed download and a failed install.
 */
package com.syvovan.iWeather.util;

/**
 * Told by FileDownloadTask whether the download and install went through.
 */
public interface DownloadCallback {
	void onComplete(boolean success);
}
