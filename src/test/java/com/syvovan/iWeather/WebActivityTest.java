/*
 * Tests WebActivity in three areas: the page it loads from its url extra, its loading bar as
 * driven by WebViewClient callbacks, and skin zips offered through the WebView's DownloadListener.
 * offer plays the WebView's part by calling the listener directly. A zip already in
 * WeatherHelper.cacheDir is unpacked at once; otherwise a DownloadManager request is queued and
 * unpacking waits for the completion broadcast.
 */
package com.syvovan.iWeather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvovan.iWeather.util.WeatherHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	/**
	 * The success toast that both install paths must end with.
	 */
	static final String OK = "皮肤安装成功,下次打开生效";

	WebActivity open(String url) {
		Intent i = new Intent().putExtra("url", url);
		return Robolectric.buildActivity(WebActivity.class, i).setup().get();
	}

	static WebView web(WebActivity a) {
		return (WebView) a.findViewById(R.id.webView);
	}

	/**
	 * Writes a one-entry zip, so a successful install shows up as that entry's file appearing in
	 * cacheDir.
	 */
	static void zip(String path, String entry) throws Exception {
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(path));
		z.putNextEntry(new ZipEntry(entry));
		z.write("skin".getBytes());
		z.close();
	}

	static void offer(WebActivity a, String url) {
		DownloadListener l = shadowOf(web(a)).getDownloadListener();
		// Empty user agent and content disposition, zip mime type and a length of 100; only the
		// url differs between calls.
		l.onDownloadStart(url, "", "", "application/zip", 100);
	}

	@Test
	public void linkOpensPageWithLoadingBar() {
		WebActivity a = open("http://site.example/skins.html");
		WebView w = web(a);
		assertEquals("http://site.example/skins.html", shadowOf(w).getLastLoadedUrl());
		View bar = a.findViewById(R.id.loadingBar);
		WebViewClient c = shadowOf(w).getWebViewClient();
		// The callbacks are called directly because no page really loads: started shows the bar
		// and finished hides it.
		c.onPageStarted(w, "http://site.example/skins.html", null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		c.onPageFinished(w, "http://site.example/skins.html");
		assertEquals(View.GONE, bar.getVisibility());
		// rM_moreApps starts it with no url
		a = open(null);
		// A null url falls back to the apps page.
		assertEquals("http://site.example/apps.html", shadowOf(web(a)).getLastLoadedUrl());
	}

	@Test
	public void skinInstallsAtOnceOrAfterDownload() throws Exception {
		WebActivity a = open("http://site.example/skins.html");
		File dir = new File(WeatherHelper.cacheDir);
		dir.mkdirs();
		// The zip is placed where a download would land, so the offer finds it and installs
		// without downloading.
		zip(dir + "/blue.zip", "blue.txt");
		offer(a, "http://site.example/skins/blue.zip");
		assertTrue(new File(dir, "blue.txt").exists());
		assertEquals(OK, ShadowToast.getTextOfLatestToast());

		// green.zip is not present, so this offer queues a download instead.
		offer(a, "http://site.example/skins/green.zip");
		DownloadManager dm = (DownloadManager) a.getSystemService("download");
		Cursor cur = dm.query(new DownloadManager.Query());
		assertTrue(cur.moveToFirst());
		long id = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
		String local = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		cur.close();
		File got = new File(Uri.parse(local).getPath());
		// The download targets cacheDir under the zip's own file name.
		assertEquals(new File(dir, "green.zip"), got);
		// Nothing is fetched, so the test writes the zip itself and then sends the completion
		// broadcast with the download id, which the activity's receiver handles once the looper
		// idles.
		zip(got.getPath(), "green.txt");
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(dir, "green.txt").exists());
		assertEquals(OK, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nameOutsideSkinDirRefused() {
		WebActivity a = open("http://site.example/skins.html");
		File dir = new File(WeatherHelper.cacheDir);
		dir.mkdirs();
		String[] before = dir.getParentFile().list();
		// A name of .. would resolve to cacheDir's parent; the activity must answer with the
		// failure toast, queue no download and leave the parent's listing unchanged.
		offer(a, "http://site.example/skins/..");
		assertEquals("皮肤安装失败", ShadowToast.getTextOfLatestToast());
		DownloadManager dm = (DownloadManager) a.getSystemService("download");
		assertFalse(dm.query(new DownloadManager.Query()).moveToFirst());
		assertArrayEquals(before, dir.getParentFile().list());
	}
}
