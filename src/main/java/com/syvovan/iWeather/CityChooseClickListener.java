/*
 * Dialog handler that posts message 10001 carrying its fixed index, autoboxed to the Integer that
 * MainHandler casts it back to before calling removeCity.
 */
package com.syvovan.iWeather;

import android.content.DialogInterface;

final class CityChooseClickListener implements
		DialogInterface.OnClickListener {
	final iWeather weather;
	private final int index;

	CityChooseClickListener(iWeather weather, int index) {
		this.weather = weather;
		this.index = index;
	}

	public final void onClick(DialogInterface dialog, int which) {
		this.weather.handler.sendMessage(this.weather.handler.obtainMessage(10001,
				this.index));
	}
}
