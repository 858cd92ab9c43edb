package com.syvovan.iWeather;

import android.widget.Toast;

import com.syvovan.iWeather.util.DownloadCallback;

final class SkinInstallCallback implements DownloadCallback {
	final WebActivity activity;

	SkinInstallCallback(WebActivity paramWebActivity) {
		this.activity = paramWebActivity;
	}

	@Override
	public final void onComplete(boolean success) {
		if (success)
			Toast.makeText(this.activity, "皮肤安装成功,下次打开生效", 0).show();
		else
			Toast.makeText(this.activity, "皮肤安装失败", 0).show();
	}
}
