package com.syvovan.iWeather;

import android.content.DialogInterface;

final class CityChooseClickListener implements
		DialogInterface.OnClickListener {
	final iWeather weather;
	private final int index;

	CityChooseClickListener(iWeather paramiWeather, int paramInt) {
		this.weather = paramiWeather;
		this.index = paramInt;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		this.weather.handler.sendMessage(this.weather.handler.obtainMessage(10001,
				Integer.valueOf(this.index)));
	}
}
