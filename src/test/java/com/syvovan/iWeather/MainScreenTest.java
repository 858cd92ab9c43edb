/*
 * Robolectric tests that drive the iWeather main screen, ProvinceListActivity and the
 * widget-configure path through real clicks, touches, key events and activity results, then read
 * back views, saved preferences and sent broadcasts. Before each test a local HttpServer becomes
 * the JVM's HTTP proxy: requests for the report host are answered with 200 and counted, and all
 * others get 404. start, settle and check are the usual sequence: build and resume the screen, let
 * queued work and scroll animations finish, then assert that pages, list rows and dots agree.
 * Preferences persist across start calls within a test, which the restart checks rely on.
 */
package com.syvovan.iWeather;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.syvovan.iWeather.appWidget.CitysWeatherWidgetProvider;
import com.syvovan.iWeather.bean.KeyValuePair;
import com.syvovan.iWeather.util.WeatherHelper;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	HttpServer server;
	/**
	 * Written on the server's thread and read on the test thread, hence atomic.
	 */
	AtomicInteger reports = new AtomicInteger();
	/**
	 * Controller of the latest start, used to pause that screen.
	 */
	ActivityController<iWeather> ctl;
	/**
	 * The first activity the latest start launched, or null when it launched none.
	 */
	Intent first;

	@Before
	public void proxy() throws Exception {
		// Every request is refused, except the bug report, which is counted.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Through a proxy the request line holds the full URL, so the target host is visible
			// here.
			boolean report = "report.example".equals(ex.getRequestURI().getHost());
			if (report)
				reports.incrementAndGet();
			// A length of -1 sends the headers with no body.
			ex.sendResponseHeaders(report ? 200 : 404, -1);
			ex.close();
		});
		server.start();
		// These standard properties send the JVM's plain http connections to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The server was bound to port 0, so the free port the system chose is read back here.
		System.setProperty("http.proxyPort", server.getAddress().getPort() + "");
	}

	@After
	public void stop() {
		// Cleared so that no later test connects to the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Saves the cities ("code:name") as the app's city list. */
	public static void saveCities(String... citys) {
		ArrayList<KeyValuePair> list = new ArrayList<KeyValuePair>();
		for (String c : citys) {
			KeyValuePair kv = new KeyValuePair();
			// Each "code:name" text becomes one pair; the tests later read its key as the code and
			// its value as the name.
			kv.parse(c);
			list.add(kv);
		}
		WeatherHelper.saveCityNames(RuntimeEnvironment.getApplication(), list);
	}

	/** Saves the cities, if any, starts the screen and keeps its first started intent. */
	iWeather start(String... citys) {
		if (citys.length > 0)
			saveCities(citys);
		// setup takes the screen through create, start and resume and makes it visible.
		ctl = Robolectric.buildActivity(iWeather.class).setup();
		settle(ctl.get());
		// Taking the intent off the shadow's record means later getNextStartedActivity calls see
		// only newer launches.
		first = shadowOf(ctl.get()).getNextStartedActivity();
		return ctl.get();
	}

	static void settle(iWeather a) {
		// Moves the looper clock on a second, running whatever was posted or falls due by then;
		// with the clock advanced, one computeScroll call sets any scroll of up to a second to its
		// end, and HorizontalPager's scrolls last |dx| ms.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		if (a.slidingMenu != null) {
			a.slidingMenu.computeScroll();
			a.pager.computeScroll();
		}
	}

	/** Checks pages, list rows, dots, the lit dot and the settled page. */
	static void check(iWeather a, int pages, int shown) {
		assertEquals(pages, a.pager.getChildCount());
		assertEquals(pages, a.cityList.getAdapter().getCount());
		assertEquals(shown, a.currentIndex);
		ViewGroup dots = (ViewGroup) a.dotLayout.getChildAt(0);
		assertEquals(pages, dots.getChildCount());
		// Each dot is checked by the drawable resource it was created from.
		for (int i = 0; i < pages; i++)
			assertEquals(i == shown ? R.drawable.light : R.drawable.gray,
					shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
		assertTrue(a.pager.getWidth() > 0);
		// A settled page means an exact multiple: width 320 with page 1 shown needs scrollX 320.
		assertEquals(shown * a.pager.getWidth(), a.pager.getScrollX());
	}

	static ProvinceListActivity picker(Intent in, int province, int city) {
		ProvinceListActivity p = Robolectric.buildActivity(ProvinceListActivity.class, in).setup().get();
		ListView lv = (ListView) p.findViewById(R.id.provinceList);
		// The first click chooses a province and swaps the list; the second chooses a city and
		// finishes with the result.
		lv.performItemClick(null, province, 0);
		lv.performItemClick(null, city, 0);
		assertTrue(p.isFinishing());
		return p;
	}

	static void pick(iWeather a, int button, int province, int city) {
		a.findViewById(button).performClick();
		Intent in = shadowOf(a).getNextStartedActivity();
		ProvinceListActivity p = picker(in, province, city);
		// Hands the picker's result back as onActivityResult would receive it from a real launch.
		shadowOf(a).receiveResult(in, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		settle(a);
	}

	static AlertDialog tapCity(iWeather a, int index) {
		a.cityList.performItemClick(null, index, 0);
		// Tapping the row shows a dialog, and the latest one is returned so its buttons can be
		// used.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void firstStartShowsAddPageAndHelpOnce() {
		iWeather a = start();
		assertEquals(1, a.pager.getChildCount());
		assertNotNull(a.pager.getChildAt(0).findViewById(R.id.addBtn));
		assertEquals(WebActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("http://mirror-two.example/help.html", first.getStringExtra("url"));
		// The icons are unpacked and the update check runs, each once (a day).
		File icon = new File(a.getFilesDir(), "day20.png");
		assertTrue(icon.exists());
		String next = WeatherHelper.getSetting(a, "updateTime", "0");
		// updateTime must lie 86400000 ms after now, give or take 60000 ms.
		assertTrue(Math.abs(Long.parseLong(next) - System.currentTimeMillis() - 86400000L) < 60000);
		icon.delete();
		// On the second start there is no help page, the deleted icon is not unpacked again and
		// the next check time is unchanged.
		start();
		assertNull(first);
		assertFalse(icon.exists());
		assertEquals(next, WeatherHelper.getSetting(a, "updateTime", "0"));
	}

	@Test
	public void pickedCitiesGetPagesAndStay() {
		iWeather a = start();
		pick(a, R.id.addBtn, 0, 0);
		// Province 4, city 1 is 深圳, appended and shown as page 1; picking the first city again
		// adds no page and jumps back to it.
		pick(a, R.id.addCity, 4, 1);
		check(a, 2, 1);
		assertEquals("深圳", a.cities.get(1).value);
		pick(a, R.id.addCity, 0, 0);
		check(a, 2, 0);
		// A fresh screen reads the saved list back.
		iWeather b = start();
		check(b, 2, 0);
		assertEquals("101280601", b.cities.get(1).key);
	}

	static void swipe(iWeather a, int from, int to) {
		// Five moves 20 ms apart and a release at 120 ms: 200 px over 100 ms is about 2000 px/s,
		// far over the pager's 500 px/s fling threshold.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
		for (int i = 1; i <= 5; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
					from + (to - from) * i / 5, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, 300, 0));
		settle(a);
	}

	@Test
	public void swipeMovesPageAndDot() {
		iWeather a = start("101010100:北京", "101020100:上海");
		// A finger moving left flings to the next page, and moving right flings back.
		swipe(a, 250, 50);
		check(a, 2, 1);
		swipe(a, 50, 250);
		check(a, 2, 0);
	}

	@Test
	public void cityRowJumpsOrDeletes() {
		iWeather a = start("101010100:北京", "101020100:上海", "101030100:天津");
		a.findViewById(R.id.backBtn).performClick();
		settle(a);
		assertTrue(a.slidingMenu.isLeftMenuOpen());
		// BUTTON_NEGATIVE jumps to the city and closes the menu; BUTTON_POSITIVE deletes it.
		AlertDialog d = tapCity(a, 2);
		assertEquals("跳转", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(a);
		assertFalse(a.slidingMenu.isLeftMenuOpen());
		check(a, 3, 2);
		d = tapCity(a, 0);
		assertEquals("删除", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(a);
		// Deleting row 0 while page 2 shows keeps the same city shown, now at index 1.
		check(a, 2, 1);
		List<KeyValuePair> saved = WeatherHelper.getCityList(a);
		assertEquals(2, saved.size());
		assertEquals("101020100", saved.get(0).key);
	}

	@Test
	public void removingShownLastCityAndPauseSaveTheShownCity() {
		// The stored widget city chooses the page shown at start, here index 2.
		WeatherHelper.saveWidgetCity(RuntimeEnvironment.getApplication(), "101030100");
		iWeather a = start("101010100:北京", "101020100:上海", "101030100:天津");
		check(a, 3, 2);
		tapCity(a, 2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(a);
		check(a, 2, 1);
		// Pausing stores the city now shown as the widget city, and the last broadcast asks the
		// widgets to refresh.
		ctl.pause();
		assertEquals("101020100", WeatherHelper.getWidgetCity(a));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE",
				sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void shareSendsShownPageText() {
		// Makes page 1 the shown page, so the share text must come from it.
		WeatherHelper.saveWidgetCity(RuntimeEnvironment.getApplication(), "101020100");
		iWeather a = start("101010100:北京", "101020100:上海");
		a.findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(((WeatherLayout) a.pager.getChildAt(1)).getShareText(),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuItemsStartTheirPages() throws Exception {
		iWeather a = start();
		// ids and want are parallel: each click's launch is reduced to its url extra, else its
		// data, else its component class.
		int[] ids = { R.id.setting, R.id.skins, R.id.vote, R.id.feedback, R.id.donateApp,
				R.id.jobs, R.id.rM_weixin, R.id.rM_syvovan, R.id.rM_feedback, R.id.rM_vote,
				R.id.rM_donateApp, R.id.rM_thanksApp, R.id.rM_moreApps, R.id.rM_help };
		String market = "market://details?id=com.syvovan.iWeather";
		String feedback = "http://site.example/feedback.html";
		String[] want = { SettingsActivity.class.getName(), "http://site.example/skins.html",
				market, feedback, "http://pay-page.example/mxp.php", "http://site.example/join.html",
				"http://weixin.qq.com/r/YOUR_WEIXIN_ID", "http://site.example/", feedback, market,
				"https://m.alipay.com/personal/payment.htm?reason="
						+ "%E6%8D%90%E5%8A%A9%E5%BD%A9%E8%99%B9%E5%A4%A9%E6%B0%94"
						+ "&amount=2&account=donor@example.com",
				"http://a.m.taobao.com/iYOUR_ITEM_ID.htm?#!comment", WebActivity.class.getName(),
				"http://site.example/help.html" };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			Intent in = shadowOf(a).getNextStartedActivity();
			String got = in.getStringExtra("url") != null ? in.getStringExtra("url")
					: in.getData() != null ? in.getDataString() : in.getComponent().getClassName();
			assertEquals(want[i], got);
		}
		a.findViewById(R.id.rM_update).performClick();
		assertEquals("开始检查版本更新", ShadowToast.getTextOfLatestToast());
		// Polls up to 200 times 25 ms, five seconds in all, for the toast to change while the
		// background check runs.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast().startsWith("开始"); i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
		// With every request refused by the proxy, the check is expected to end in the up-to-date
		// toast.
		assertEquals("当前已经是最新版本！", ShadowToast.getTextOfLatestToast());
	}

	/** The colour drawn on screen at the middle of the view's top edge, inside its padding. */
	static int shownColor(iWeather a, int id) {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The whole decor view is drawn, so a menu hidden behind the content would give the
		// content's colour instead.
		root.draw(new Canvas(b));
		int[] at = new int[2];
		View v = a.findViewById(id);
		v.getLocationInWindow(at);
		return b.getPixel(at[0] + v.getWidth() / 2, at[1] + 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void backClosesMenuAndMenuKeyOpensRight() {
		iWeather a = start();
		// The menus' background colour, which must show where their items are.
		int menu = a.getResources().getColor(R.color.dark_blue_color);
		a.findViewById(R.id.backBtn).performClick();
		settle(a);
		assertTrue(a.slidingMenu.isLeftMenuOpen());
		assertEquals(menu, shownColor(a, R.id.setting));
		// Back closes an open menu instead of finishing the screen, which is checked at the end.
		a.onBackPressed();
		settle(a);
		assertFalse(a.slidingMenu.isLeftMenuOpen());
		a.getWindow().getDecorView().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		settle(a);
		assertTrue(a.slidingMenu.isRightMenuOpen());
		assertEquals(menu, shownColor(a, R.id.rM_help));
		a.onBackPressed();
		settle(a);
		assertFalse(a.slidingMenu.isRightMenuOpen());
		assertFalse(a.isFinishing());
	}

	@Test
	public void dragOpensEitherMenuWhenBothSlide() {
		iWeather a = start("101010100:北京");
		// With both sides enabled, a right drag opens the left menu and a left drag from closed
		// opens the right one.
		a.slidingMenu.setSlideEnabled(true, true);
		swipe(a, 20, 300);
		assertTrue(a.slidingMenu.isLeftMenuOpen());
		assertTrue(a.findViewById(R.id.setting).isShown());
		swipe(a, 300, 20);
		assertFalse(a.slidingMenu.isLeftMenuOpen());
		swipe(a, 300, 20);
		assertTrue(a.slidingMenu.isRightMenuOpen());
		assertTrue(a.findViewById(R.id.rM_help).isShown());
		assertFalse(a.findViewById(R.id.setting).isShown());
	}

	@Test
	public void deletingEveryCityShowsAddPage() {
		iWeather a = start("101010100:北京");
		// Deleting the only city brings back the add page, whose button starts the picker.
		tapCity(a, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(a);
		assertEquals(1, a.pager.getChildCount());
		a.pager.getChildAt(0).findViewById(R.id.addBtn).performClick();
		assertEquals(ProvinceListActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savedBugReportIsSentOnce() throws Exception {
		// A stored report is sent at start and the preference emptied; the loop waits up to five
		// seconds for the server's count.
		prefs().edit().putString("bugs", "java.lang.RuntimeException%3A+boom").commit();
		start();
		assertEquals("", prefs().getString("bugs", null));
		for (int i = 0; i < 200 && reports.get() == 0; i++)
			Thread.sleep(25);
		// A second start sends nothing; the 300 ms sleep gives a stray send time to arrive.
		start();
		Thread.sleep(300);
		assertEquals(1, reports.get());
	}

	@Test
	public void pickerAsWidgetConfigureSavesCityForWidget() {
		Intent in = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		ProvinceListActivity p = picker(in, 4, 1);
		// The chosen code is stored under the widget id as text, here "7".
		assertEquals("101280601", prefs().getString("7", null));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent update = sent.get(sent.size() - 1);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertEquals(CitysWeatherWidgetProvider.class.getName(), update.getComponent().getClassName());
		assertArrayEquals(new int[] { 7 }, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(7, shadowOf(p).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		ProvinceListActivity q = Robolectric.buildActivity(ProvinceListActivity.class, in).setup().get();
		// Backing out of the picker leaves the default canceled result.
		q.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(q).getResultCode());
	}
}
