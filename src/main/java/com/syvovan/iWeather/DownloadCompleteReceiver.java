package com.syvovan.iWeather;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.syvovan.iWeather.util.WeatherHelper;

final class DownloadCompleteReceiver extends BroadcastReceiver {
	final WebActivity activity;

	DownloadCompleteReceiver(WebActivity paramWebActivity) {
		this.activity = paramWebActivity;
	}

	public final void onReceive(Context paramContext, Intent paramIntent) {
		if (!paramIntent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE"))
			return;

		long downloadId = paramIntent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
		if (downloadId == -1L) return;

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(new long[] { downloadId });
		DownloadManager manager = (DownloadManager) this.activity
				.getSystemService("download");
		Cursor areaCursor = manager.query(query);
		String filePath = null;
		if (areaCursor.moveToFirst()) {
			int columnIndex = areaCursor
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
			filePath = areaCursor.getString(columnIndex);
		}
		areaCursor.close();
		if (filePath != null) {
			WeatherHelper.unzipFile(Uri.parse(filePath).getPath(), WeatherHelper.cacheDir);
			Toast.makeText(this.activity, "皮肤安装成功,下次打开生效", 0).show();
			return;
		}
		Toast.makeText(this.activity, "皮肤安装失败", 0).show();
	}
}
