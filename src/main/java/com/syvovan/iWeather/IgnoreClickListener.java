/*
 * Lets a settings dialog button do nothing beyond the dialog's own dismissal after a click.
 */
package com.syvovan.iWeather;

import android.content.DialogInterface;

/**
 * 设置面板，对话框按钮的空操作监听器。 
 */
final class IgnoreClickListener implements DialogInterface.OnClickListener {
	
	final SettingsActivity activity;

	IgnoreClickListener(SettingsActivity setting) {
		this.activity = setting;
	}

	/**
	 * Does nothing; the activity field is kept but never read here.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
