/*
 * Dialog handler that closes the left menu, stores its index in iWeather.currentIndex, and 100 ms
 * later has MainHandler show the page that field names.
 */
package com.syvovan.iWeather;

import android.content.DialogInterface;

final class CityChangeClickListener implements
		DialogInterface.OnClickListener {
	final iWeather weather;
	private final int index;

	CityChangeClickListener(iWeather iw, int i) {
		this.weather = iw;
		this.index = i;
	}

	public final void onClick(DialogInterface dialog, int which) {
		this.weather.slidingMenu.toggleLeftMenu();
		this.weather.currentIndex = this.index;
		this.weather.handler.sendEmptyMessageDelayed(1000200, 100L);
	}
}
