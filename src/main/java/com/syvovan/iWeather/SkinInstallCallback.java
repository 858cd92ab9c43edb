/*
 * DownloadCallback that turns a finished skin download's success flag into the matching success or
 * failure toast on WebActivity.
 */
package com.syvovan.iWeather;

import android.widget.Toast;

import com.syvovan.iWeather.util.DownloadCallback;

final class SkinInstallCallback implements DownloadCallback {
	final WebActivity activity;

	SkinInstallCallback(WebActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onComplete(boolean success) {
		if (success)
			Toast.makeText(this.activity, "皮肤安装成功,下次打开生效", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this.activity, "皮肤安装失败", Toast.LENGTH_SHORT).show();
	}
}
