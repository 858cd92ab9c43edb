/*
 * Drives the settings screen through Robolectric: each test builds the activity, clicks a row by
 * its id, and checks the row's summary text, its check box, the stored setting, and any dialog,
 * toast or intent the click produces. Stored values are written through WeatherHelper before the
 * activity is built, so it reads them on start. The version-check tests start a local
 * StandInServer that holds a version file and route the JVM's HTTP traffic through it as a proxy.
 * serve and stop must be paired, because stop also clears the proxy properties. waitFor lets the
 * background check deliver its result on the main looper.
 */
package com.syvovan.iWeather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syvovan.iWeather.util.UpdateChecker;
import com.syvovan.iWeather.util.WeatherHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * setup() runs the activity through create, start and resume, so the rows are filled from
	 * stored settings before any assertion; each call builds a fresh activity, which is how tests
	 * check that a choice survives a restart.
	 */
	static SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/**
	 * Each settings row is a layout holding its own summary TextView, so the row is found first
	 * and the shared R.id.summary is looked up inside it.
	 */
	static String summary(SettingsActivity a, int id) {
		return ((TextView) a.findViewById(id).findViewById(R.id.summary)).getText().toString();
	}

	static boolean checked(SettingsActivity a, int id) {
		return ((CheckBox) a.findViewById(id).findViewById(R.id.check)).isChecked();
	}

	/**
	 * Polls up to 200 times at 25 ms, about 5 s, idling the main looper each time so results
	 * posted from background threads are delivered; on timeout it returns quietly and leaves the
	 * caller's next assertion to fail.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Serves versionLine (or nothing if null) as the version file through the stand-in server. */
	static HttpServer serve(String versionLine) throws Exception {
		// The version file sits under a directory named after the host it is requested from; with
		// a null line only the empty host directory exists, so the request finds no file.
		File dir = Files.createTempDirectory("ver").toFile();
		new File(dir, "versions.example").mkdirs();
		if (versionLine != null)
			Files.writeString(new File(dir, "versions.example/com.syvovan.iWeather.htm").toPath(), versionLine);
		// Port 0 lets the system pick a free port, which is then published as the HTTP proxy, so
		// plain http requests made through the JVM's URL connections reach this server whatever
		// host they name.
		HttpServer server = standin.StandInServer.start(0, dir);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.getAddress().getPort() + "");
		return server;
	}

	/**
	 * Stopping with delay 0 closes the server at once; clearing the proxy properties keeps later
	 * requests from going to a closed port.
	 */
	static void stop(HttpServer server) {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void opensWithStoredChoicesAndDialogPreselectsThem() {
		Context c = RuntimeEnvironment.getApplication();
		// Stored before open() so onCreate reads them: update index 3, alpha index 10, week
		// display off, notification on.
		WeatherHelper.saveValue(c, "Settings.update", "3");
		WeatherHelper.saveValue(c, "Settings.Alpha", "10");
		WeatherHelper.saveValue(c, "Settings.showWeek", "false");
		WeatherHelper.saveValue(c, "Settings.notify", "true");
		SettingsActivity a = open();
		assertEquals("3小时", summary(a, R.id.setting_update_freq));
		assertEquals("不透明", summary(a, R.id.setting_widget_bg_alpha));
		assertFalse(checked(a, R.id.setting_show_week));
		assertEquals("显示：8月19", summary(a, R.id.setting_show_week));
		assertTrue(checked(a, R.id.setting_notify_show));
		// The icon switch is expected checked although only the notify key was stored, so it
		// starts on by default.
		assertTrue(checked(a, R.id.setting_notify_icon));
		assertEquals("当前版本:2.4.0801", summary(a, R.id.setting_version));
		a.findViewById(R.id.setting_update_freq).performClick();
		// The list dialog checks the position equal to the stored index, so the stored "3" comes
		// back as position 3.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		a.findViewById(R.id.setting_widget_bg_alpha).performClick();
		assertEquals(10, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	/**
	 * Shared by the two list-choice tests: clicks item index, expects the dialog to be closed
	 * right after that click, the summary to read text, the setting to hold the index as a decimal
	 * string, and a newly built activity to show the same summary.
	 */
	static void choose(int itemId, int index, String key, String text) {
		SettingsActivity a = open();
		a.findViewById(itemId).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(index);
		assertFalse(d.isShowing());
		assertEquals(text, summary(a, itemId));
		assertEquals(index + "", WeatherHelper.getSetting(a, key, ""));
		assertEquals(text, summary(open(), itemId));
	}

	@Test
	public void updateFrequencyChoice() {
		// Index 5 of the frequency list must show 12小时 and store "5".
		choose(R.id.setting_update_freq, 5, "Settings.update", "12小时");
	}

	@Test
	public void widgetAlphaChoice() {
		choose(R.id.setting_widget_bg_alpha, 2, "Settings.Alpha", "透明度 80%");
	}

	@Test
	public void switchesFlipAndAreStored() {
		SettingsActivity a = open();
		// Parallel arrays per switch: row id, setting key, summary after the flip, and the state
		// before it.
		int[] ids = { R.id.setting_show_week, R.id.setting_notify_show, R.id.setting_notify_icon };
		String[] keys = { "Settings.showWeek", "Settings.notify", "Settings.notifyIcon" };
		String[] after = { "显示：8月19", "在通知栏显示天气信息", "显示：温度值" };
		// Starting states with nothing stored in this test: week display and icon on, notification
		// off.
		boolean[] was = { true, false, true };
		for (int i = 0; i < 3; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(!was[i], checked(a, ids[i]));
			assertEquals(after[i], summary(a, ids[i]));
			// Switch states are stored as the strings "true" and "false".
			assertEquals(!was[i] + "", WeatherHelper.getSetting(a, keys[i], ""));
		}
		SettingsActivity b = open();
		for (int i = 0; i < 3; i++)
			assertEquals(!was[i], checked(b, ids[i]));
	}

	@Test
	public void newerVersionOffersUpgradeAndPostpones() throws Exception {
		// The version line's fields are split at @: version code 99, download link, and notes
		// whose <br> the dialog shows as a line break.
		HttpServer server = serve("99@http://download.example/new.apk@fix<br>faster");
		try {
			SettingsActivity a = open();
			a.findViewById(R.id.setting_version).performClick();
			// The check runs off the main thread, so the dialog appears only after waitFor has
			// idled the looper.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("升级提醒", shadowOf(d).getTitle().toString());
			assertEquals("fix\nfaster", shadowOf(d).getMessage().toString());
			// Postponing sets updateTime three days ahead, 3 × 24 × 3600 × 1000 = 259,200,000 ms
			// after now; the 60 s tolerance absorbs the time the clicks take.
			long due = System.currentTimeMillis() + 3 * 24 * 3600L * 1000;
			d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(d.isShowing());
			long stored = Long.parseLong(WeatherHelper.getSetting(a, "updateTime", "0"));
			assertTrue(Math.abs(stored - due) < 60000);
		} finally {
			stop(server);
		}
	}

	@Test
	public void sameVersionSaysLatest() throws Exception {
		// Code 24 is treated as the installed version, so the check ends in a toast and shows no
		// dialog.
		HttpServer server = serve("24@http://download.example/a.apk@x");
		try {
			open().findViewById(R.id.setting_version).performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals("当前已经是最新版本！", ShadowToast.getTextOfLatestToast());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			stop(server);
		}
	}

	/**
	 * Runs UpdateChecker directly and returns the hasNew flag its callback receives; the
	 * one-element array lets the lambda store a value, and it stays null if no callback arrives
	 * within waitFor's limit.
	 */
	static Boolean check(String versionLine) throws Exception {
		HttpServer server = serve(versionLine);
		Boolean[] got = new Boolean[1];
		try {
			new UpdateChecker(RuntimeEnvironment.getApplication(), (url, msg, hasNew, manual) -> got[0] = hasNew)
					.execute(Boolean.TRUE);
			waitFor(() -> got[0] != null);
		} finally {
			stop(server);
		}
		return got[0];
	}

	@Test
	public void updateCheckerComparesVersionCodes() throws Exception {
		// 25 is newer than 24 and gives true, 23 gives false, and a missing version file (null)
		// also ends in false rather than an exception.
		assertTrue(check("25@u@m"));
		assertFalse(check("23@u@m"));
		assertFalse(check(null));
	}

	/**
	 * Returns the next intent the activity started, or null if the click started none.
	 */
	static Intent click(SettingsActivity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void linksStartTheirScreens() {
		SettingsActivity a = open();
		Intent vote = click(a, R.id.setting_vote);
		assertEquals(Intent.ACTION_VIEW, vote.getAction());
		assertEquals("market://details?id=com.syvovan.iWeather", vote.getDataString());
		Intent weixin = click(a, R.id.setting_weixin);
		assertEquals(Intent.ACTION_VIEW, weixin.getAction());
		assertTrue(weixin.getDataString().startsWith("http://weixin.qq.com/r/"));
		// Buy and help open WebActivity in the app and pass the page through the url extra, while
		// vote and weixin hand ACTION_VIEW intents to the system.
		Intent buy = click(a, R.id.setting_buy), help = click(a, R.id.setting_help);
		assertEquals(WebActivity.class.getName(), buy.getComponent().getClassName());
		assertTrue(buy.getStringExtra("url").startsWith("https://m.alipay.com/personal/payment.htm"));
		assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("http://app-help.example/help.html", help.getStringExtra("url"));
	}

	@Test
	public void backClosesScreen() {
		SettingsActivity a = open();
		a.findViewById(R.id.backBtn).performClick();
		assertTrue(a.isFinishing());
	}
}
