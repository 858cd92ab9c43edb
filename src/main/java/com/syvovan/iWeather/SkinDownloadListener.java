/*
 * Treats downloads started from WebActivity's page as skin archives: the URL's last path segment
 * becomes a file in the skin cache directory, which is unzipped at once if it already exists and
 * otherwise downloaded, through DownloadManager where available and FileDownloadTask on older
 * systems. DownloadCompleteReceiver is written for the DownloadManager completion broadcast and
 * unzips the same file.
 */
package com.syvovan.iWeather;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.syvovan.iWeather.util.FileDownloadTask;
import com.syvovan.iWeather.util.WeatherHelper;

import java.io.File;
import java.io.IOException;

final class SkinDownloadListener implements DownloadListener {
	final WebActivity activity;

	SkinDownloadListener(WebActivity activity) {
		this.activity = activity;
	}

	public final void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		String path = WeatherHelper.cacheDir + File.separator
				+ url.substring(url.lastIndexOf("/"));
		File file = new File(path);

		// A URL ending in "/.." would resolve to the cache directory's parent, so it is refused
		// here before anything is unzipped or downloaded.
		if (!isInsideDir(file, WeatherHelper.cacheDir)) {
			Toast.makeText(this.activity, "皮肤安装失败", Toast.LENGTH_SHORT).show();
			return;
		}

		if (file.exists()) {
			WeatherHelper.unzipFile(path, WeatherHelper.cacheDir);
			Toast.makeText(this.activity, "皮肤安装成功,下次打开生效", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this.activity, "正在下载皮肤，请勿退出页面", Toast.LENGTH_SHORT).show();
			// DownloadManager is only available from API level 9
			if (Build.VERSION.SDK_INT < 9) {
				new FileDownloadTask(this.activity.installCallback).execute(url,WeatherHelper.cacheDir);
			} else {
				DownloadManager downloadManager = (DownloadManager) this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
						| DownloadManager.Request.NETWORK_WIFI);
				request.setDestinationUri(Uri.fromFile(file));
				downloadManager.enqueue(request);
			}
		}
	}

	/**
	 * Compares canonical paths and requires the base plus a separator as prefix, so with base /c
	 * the target /c/a.zip passes while /c itself and /cache/a.zip fail; an IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File file, String baseDir) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
