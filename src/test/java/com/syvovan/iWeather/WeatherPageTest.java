/*
 * Tests the city weather pages of the main activity against a local StandInServer. Each test
 * writes answer files under a temporary directory, one folder per host, stores cities and optional
 * cached reports through WeatherHelper, then starts iWeather and waits for the pages to fill.
 * setUp routes HTTP through the server as a proxy and redirects System.out into log, so tests can
 * check which requests were made and in what order; tearDown restores the stream. The json helper
 * dates its reports now, so parsing and the stale-data note treat them as current.
 */
package com.syvovan.iWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syvovan.iWeather.bean.WeatherInfo;
import com.syvovan.iWeather.util.WeatherHelper;

import org.achartengine.chart.GraphicalView;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherPageTest {
	static final String FMT = "yyyy年MM月dd日 HH:mm";
	/**
	 * Captured once per test instance, so the report's date and time and the expected publish text
	 * agree even if a minute turns during the test.
	 */
	final String now = new SimpleDateFormat(FMT).format(new Date());
	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tearDown can restore it after setUp swaps in the log stream.
	 */
	final PrintStream out = System.out;
	// the stand-in server prints each request it gets
	final ByteArrayOutputStream log = new ByteArrayOutputStream();
	File dir;
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("weather").toFile();
		server = StandInServer.start(0, dir);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.getAddress().getPort() + "");
		System.setOut(new PrintStream(log, true));
		// Stores showHelp as false before each test, so the activity starts without showing its
		// help.
		WeatherHelper.saveValue(ctx, "showHelp", "false");
	}

	@After
	public void tearDown() {
		System.setOut(out);
		server.stop(0);
	}

	/** A report dated now; day i is (6+i)/(i-4)℃ with icon i. */
	String json(String city, String temp, int days) {
		// now splits at the single space of FMT into date and time; day i gets the range
		// (6+i)℃~(i-4)℃ and icon i, so day 0 is 6℃~-4℃ (shown as 6/-4℃), day 3 is 9℃~-1℃ and day 5
		// is 11℃~1℃, the strings later tests replace to break or blank one day.
		String[] t = now.split(" ");
		String f = "";
		for (int i = 0; i < days; i++)
			f += (i == 0 ? "" : ",") + "{\"temp\":\"" + (6 + i) + "℃~" + (i - 4)
					+ "℃\",\"weather\":\"晴\",\"img\":\"" + i + "\",\"wind\":\"北风3级\"}";
		return "{\"city\":\"" + city + "\",\"date\":\"" + t[0] + "\",\"time\":\"" + t[1]
				+ "\",\"temp\":\"" + temp + "\",\"weather\":\"多云转晴\",\"img\":\"1\","
				+ "\"wind\":\"北风3级\",\"humidity\":\"45%\",\"forecast\":[" + f + "]}";
	}

	void put(String host, String name, String text) throws Exception {
		// Files go under dir/host/name, inside the directory the server was started on in setUp.
		File f = new File(dir, host + "/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	iWeather start(String... cities) {
		MainScreenTest.saveCities(cities);
		iWeather a = Robolectric.buildActivity(iWeather.class).setup().get();
		// Advances the main looper 300 ms so the delayed screen build has run and the pager holds
		// its pages.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return a;
	}

	static WeatherLayout page(iWeather a, int i) {
		// Pages are the pager's children in the order the cities were saved.
		return (WeatherLayout) a.pager.getChildAt(i);
	}

	static String text(TextView v) {
		return v.getText().toString();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 400 polls of 25 ms, about 10 s, idling the main looper between them; it returns
		// silently on timeout.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void eachCityPageShowsItsWeatherAndShares() throws Exception {
		put("api.forecast-one.example", "101010100.json", json("北京", "3", 6));
		put("api.forecast-one.example", "101020100.json", json("上海", "12", 6));
		put("www.aqicn.info", "beijing.html", "<div class='aqi'>57</div>");
		// Saved with saveValue rather than saveTimedValue, the 1° report does not count as fresh,
		// so the page still fetches and must end on the server's 12°.
		WeatherHelper.saveValue(ctx, "101020100", json("上海", "1", 6)); // stored, not fresh
		iWeather a = start("101010100:北京", "101020100:上海");
		WeatherLayout bj = page(a, 0), sh = page(a, 1);
		// Waits for both pages: the first page's AQI text comes from a separate request, and the
		// second page's temperature must replace the stored one.
		waitFor(() -> bj.aqiTV.length() > 0 && text(sh.tempNowTV).equals("12°"));
		assertEquals("北京 3° 多云转晴 6/-4℃ 北风3级 AQI 57 良好 " + now + " 发布",
				text(bj.cityTV) + " " + text(bj.tempNowTV) + " " + text(bj.descTV) + " "
						+ text(bj.tempTV) + " " + text(bj.windTV) + " " + text(bj.aqiTV) + " "
						+ text(bj.timeTV));
		assertEquals(View.GONE, bj.statusTV.getVisibility());
		for (int i = 0; i < 6; i++) {
			View d = bj.findViewById(WeatherLayout.dayIds[i]);
			// Day labels are the weekday of the report date plus i, computed with the same helper
			// the page uses.
			assertEquals(WeatherHelper.formatDateOffset("EE", now, i),
					text((TextView) d.findViewById(R.id.tvDay)));
			assertEquals((6 + i) + "/" + (i - 4) + "℃", text((TextView) d.findViewById(R.id.tvTemp)));
			BitmapDrawable icon = (BitmapDrawable) ((ImageView) d.findViewById(R.id.imgIcon)).getDrawable();
			// The icon is checked by the file path its bitmap was decoded from, which the shadow
			// records.
			assertEquals(WeatherHelper.getWeatherIconUri(ctx, "" + i).getPath(),
					shadowOf(icon.getBitmap()).getCreatedFromPath());
		}
		assertTrue(bj.chartLayout.getChildAt(0) instanceof GraphicalView);
		assertEquals("上海", text(sh.cityTV));
		assertEquals(1, sh.chartLayout.getChildCount());

		// The share button sits outside the pager, so it is found from the root view; the shared
		// text belongs to the first page.
		a.pager.getRootView().findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("北京 今天 多云转晴 6/-4℃ 当前3° 北风3级 (iWeather)",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void mirrorServesCityMissingOnFirstHost() throws Exception {
		// Only mirror-one has a file, so filled text shows that the fetch moved on from the first
		// host to the mirror.
		put("mirror-one.example", "101030100.json", json("天津", "5", 6));
		WeatherLayout p = page(start("101030100:天津"), 0);
		waitFor(() -> p.cityTV.length() > 0);
		assertEquals("天津 5°", text(p.cityTV) + " " + text(p.tempNowTV));
		assertEquals(View.GONE, p.statusTV.getVisibility());
	}

	@Test
	public void freshStoredWeatherIsShownWithoutRequest() throws Exception {
		// saveTimedValue stamps the report as fresh, unlike saveValue.
		WeatherHelper.saveTimedValue(ctx, "101010100", json("北京", "3", 6));
		WeatherLayout p = page(start("101010100:北京"), 0);
		// Half a second of real time gives any fetch thread a chance to run before the log is
		// checked for a request to the first host.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3°", text(p.tempNowTV));
		assertEquals(View.GONE, p.statusTV.getVisibility());
		assertFalse(log.toString().contains("forecast-one"));
	}

	@Test
	public void badAnswerKeepsStoredWeather() throws Exception {
		WeatherHelper.saveValue(ctx, "101010100", json("北京", "3", 6));
		// Day 5's range is replaced with a value that cannot be parsed, so the fetched answer is
		// rejected; the stored 3° must remain on screen, in storage, and after a restart.
		put("api.forecast-one.example", "101010100.json", json("北京", "9", 6).replace("11℃~1℃", "暂无"));
		WeatherLayout p = page(start("101010100:北京"), 0);
		waitFor(() -> text(p.statusTV).equals("天气更新失败"));
		assertEquals("天气更新失败，显示为旧数据", ShadowToast.getTextOfLatestToast());
		assertEquals("3°", text(p.tempNowTV));
		assertEquals("3", WeatherHelper.getWeatherInfo(ctx, "101010100").temperature);
		assertEquals("3°", text(page(start("101010100:北京"), 0).tempNowTV));
	}

	@Test
	public void everyHostFailsInMirrorOrder() throws Exception {
		// With no files served every host fails; the log must show the three requests in this
		// order, and an indexOf of -1 for a missing request breaks one of the comparisons.
		WeatherLayout p = page(start("101010100:北京"), 0);
		waitFor(() -> text(p.statusTV).equals("天气更新失败"));
		assertEquals(View.VISIBLE, p.statusTV.getVisibility());
		String s = log.toString();
		int one = s.indexOf("GET api.forecast-one.example/v1/weather/city/101010100");
		int two = s.indexOf("GET mirror-one.example/colorWeather.php?cityno=101010100");
		int three = s.indexOf("GET mirror-two.example/colorWeather.php?cityno=101010100");
		assertTrue(s, one >= 0 && one < two && two < three);
	}

	@Test
	public void parseNeedsEveryFieldAndSixDays() throws Exception {
		WeatherInfo w = new WeatherInfo();
		w.parse(json("北京", "3", 6));
		assertEquals("北京 3 6/-4℃ " + now + " 11/1℃ 5", w.cityName + " " + w.temperature + " "
				+ w.temperatureRange + " " + w.date + " " + w.time + " "
				+ w.forecasts.get(5).temperature + " " + w.forecasts.get(5).imageUrl);
		assertThrows(JSONException.class, () -> new WeatherInfo().parse(
				json("北京", "3", 6).replace("\"humidity\"", "\"h\"")));
		// Five forecast days instead of six are rejected.
		assertThrows(JSONException.class, () -> new WeatherInfo().parse(json("北京", "3", 5)));
		// Plain text, a missing low and a decimal value each fail; only a completely empty range
		// is accepted.
		for (String bad : new String[] { "暂无", "11℃~", "11.5℃~1℃" })
			assertThrows(JSONException.class, () -> new WeatherInfo().parse(
					json("北京", "3", 6).replace("11℃~1℃", bad)));
		// an empty day is a day with no forecast
		w = new WeatherInfo();
		w.parse(json("北京", "3", 6).replace("11℃~1℃", ""));
		assertEquals("", w.forecasts.get(5).temperature);
	}

	@Test
	public void dayWithNoForecastShowsNoRangeAndNoChart() throws Exception {
		// Blanks day 3's 9℃~-1℃ range.
		put("api.forecast-one.example", "101010100.json", json("北京", "9", 6).replace("9℃~-1℃", ""));
		WeatherLayout p = page(start("101010100:北京"), 0);
		waitFor(() -> p.cityTV.length() > 0);
		// Checks the live page and a page rebuilt from the report that the first start stored:
		// both keep the weekday, show no range and draw no chart.
		for (WeatherLayout q : new WeatherLayout[] { p, page(start("101010100:北京"), 0) }) {
			assertEquals("9°", text(q.tempNowTV));
			View d = q.findViewById(WeatherLayout.dayIds[3]);
			assertEquals(WeatherHelper.formatDateOffset("EE", now, 3), text((TextView) d.findViewById(R.id.tvDay)));
			assertEquals("", text((TextView) d.findViewById(R.id.tvTemp)));
			assertEquals(0, q.chartLayout.getChildCount());
		}
	}

	static String note(long minutesAgo) {
		// Formats a time minutesAgo before now in FMT, the form reports carry, and asks for its
		// stale-data note.
		return WeatherHelper.getStaleDataNote(new SimpleDateFormat(FMT).format(
				new Date(System.currentTimeMillis() - minutesAgo * 60000)));
	}

	@Test
	public void staleNoteBands() {
		assertEquals("", note(0));
		// Under 120 minutes there is no note; from 120 minutes the note counts whole hours, so
		// 1439 minutes still reads 23 hours; from 24 hours on it reads one day, even at 26 days
		// back.
		assertEquals("", note(119));
		assertEquals("(2小时前旧数据)", note(120));
		assertEquals("(23小时前旧数据)", note(23 * 60 + 59));
		assertEquals("(1天前旧数据)", note(24 * 60));
		assertEquals("(1天前旧数据)", note(26 * 24 * 60));
	}
}
