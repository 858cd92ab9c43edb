/*
 * Listens for DownloadManager completion broadcasts for WebActivity, looks up the finished
 * download's local file, unzips it into the skin cache directory and tells the user whether
 * installation worked.
 */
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

	DownloadCompleteReceiver(WebActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
			return;

		long downloadId = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
		// -1 is the default passed above, so it marks a broadcast that carries no download id.
		if (downloadId == -1L) return;

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(new long[] { downloadId });
		DownloadManager manager = (DownloadManager) this.activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = manager.query(query);
		String filePath = null;
		// A missing row, or a null local URI column, leaves filePath null and leads to the failure
		// toast.
		if (cursor.moveToFirst()) {
			int columnIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
			filePath = cursor.getString(columnIndex);
		}
		cursor.close();
		if (filePath != null) {
			// The column holds a file URI string; Uri.parse(...).getPath() drops the scheme so
			// unzipFile receives a plain filesystem path.
			WeatherHelper.unzipFile(Uri.parse(filePath).getPath(), WeatherHelper.cacheDir);
			Toast.makeText(this.activity, "皮肤安装成功,下次打开生效", Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this.activity, "皮肤安装失败", Toast.LENGTH_SHORT).show();
	}
}
