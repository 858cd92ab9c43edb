/*
 * Runs the home-screen widget providers, their services and the weather notification through
 * Robolectric's shadow widget, alarm and notification managers. Each test stores cities, the
 * widget city and reports through WeatherHelper, binds widgets with ShadowAppWidgetManager, and
 * reads the widget views back by id. Refreshes go through a started service that the test builds
 * and runs itself, with answers from a local StandInServer set as the HTTP proxy. Report freshness
 * chooses the path: saveTimedValue makes a report current, while a DBMapBean saved with time stamp
 * "0" forces a fetch.
 */
package com.syvovan.iWeather.appWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syvovan.iWeather.R;
import com.syvovan.iWeather.SettingsActivity;
import com.syvovan.iWeather.bean.DBMapBean;
import com.syvovan.iWeather.MainScreenTest;
import com.syvovan.iWeather.iWeather;
import com.syvovan.iWeather.util.DateInfo;
import com.syvovan.iWeather.util.WeatherHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	static final String BJ = "101010100", SH = "101020100", TJ = "101030100";
	/**
	 * The text the widgets show while no weather is stored for their city.
	 */
	static final String PROMPT = "点击设置天气";

	Application app;
	AppWidgetManager mgr;
	HttpServer server;
	File data;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		mgr = AppWidgetManager.getInstance(app);
		data = Files.createTempDirectory("widgets").toFile();
		server = StandInServer.start(0, data);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.getAddress().getPort() + "");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The weather server's answer for today; day i's range is (10+i)℃~i℃. */
	static String json(String city, String temp, String desc) {
		// Day i's range is (10+i)℃~i℃, so day 0 shows as 10/0℃ and day 4 is 14℃~4℃, the string one
		// test blanks to remove day 4.
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < 6; i++)
			days.append(i == 0 ? "" : ",").append("{\"temp\":\"" + (10 + i) + "℃~" + i + "℃\",\"weather\":\"晴\",\"img\":\"0\",\"wind\":\"北风3级\"}");
		return "{\"city\":\"" + city + "\",\"date\":\"" + new SimpleDateFormat("yyyy年MM月dd日").format(new Date())
				+ "\",\"time\":\"08:00\",\"temp\":\"" + temp + "\",\"weather\":\"" + desc
				+ "\",\"img\":\"0\",\"wind\":\"北风3级\",\"humidity\":\"45%\",\"forecast\":[" + days + "]}";
	}

	void serve(String host, String code, String json) throws Exception {
		// Written as host/code.json under the server's directory.
		File f = new File(data, host + "/" + code + ".json");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/** Saves the cities ("code:name") and makes current the widget city. */
	void cities(String current, String... pairs) {
		MainScreenTest.saveCities(pairs);
		// The widget city is the one every single-city widget draws, and the one a city tap or
		// refreshWidget moves on from.
		WeatherHelper.saveWidgetCity(app, current);
	}

	/** 4x1, more_4x1, 4x2 and clock 4x1, bound and drawn. */
	int[] widgets() {
		// createWidget binds each provider to its layout and runs its update, so the returned ids
		// already have views; index 0 is the 4x1, 1 the more_4x1, 2 the 4x2 and 3 the clock
		// widget.
		ShadowAppWidgetManager s = shadowOf(mgr);
		return new int[] { s.createWidget(WeatherBigWidgetProvider.class, R.layout.widget_4x1),
				s.createWidget(Weathers4WidgetProvider.class, R.layout.widget_weather_more_4x1),
				s.createWidget(Weathers4x2WidgetProvider.class, R.layout.widget_4x2),
				s.createWidget(WeatherClockWidgetProvider.class, R.layout.widget_weather_clock_4x1) };
	}

	View view(int widget, int id) {
		return shadowOf(mgr).getViewFor(widget).findViewById(id);
	}

	String text(int widget, int id) {
		return text(shadowOf(mgr).getViewFor(widget), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Resolves ids built from names such as tvDay1 or tvTemp4 at run time.
	 */
	int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		// Unlike the waitFor in the other test classes, this one fails the test when about 5 s
		// pass without success.
		assertTrue(done.getAsBoolean());
	}

	NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	View notification() {
		// Inflates notification 4000201's content view into a throwaway parent so its texts can be
		// read like any view; it fails with a NullPointerException if that notification is not
		// posted.
		return shadowOf(nm()).getNotification(4000201).contentView.apply(app, new FrameLayout(app));
	}

	/** Days 1..n show the weekday of today+i and that day's range. */
	void assertDays(View root, int n) {
		for (int i = 1; i <= n; i++) {
			// A new Calendar for each day keeps the offsets from adding up; day i expects the
			// weekday of today+i and the range (10+i)/i℃.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, i);
			assertEquals(new SimpleDateFormat("EE").format(c.getTime()), text(root, id("tvDay" + i)));
			assertEquals((10 + i) + "/" + i + "℃", text(root, id("tvTemp" + i)));
		}
	}

	/** The text equals f of the time before the update or of now (a minute may turn meanwhile). */
	void assertNow(Function<Date, String> f, Date before, int widget, int id) {
		String s = text(widget, id);
		// Accepting either the time before the update or now lets a test pass when the minute
		// turns in between.
		assertTrue(s, s.equals(f.apply(before)) || s.equals(f.apply(new Date())));
	}

	static String lunar(Date d, String gap) {
		DateInfo info = new DateInfo(d);
		// A festival name replaces the lunar date and always follows one space; otherwise gap
		// separates the preceding text from the lunar date.
		return info.hasFestival() ? " " + info.festivalName() : gap + info.lunarDate();
	}

	@Test
	public void widgetsShowPromptThenStoredWeather() {
		cities(BJ, BJ + ":北京");
		int[] w = widgets();
		// Per widget, the view holding the prompt and the view holding the description; the 4x2
		// and the clock widget share todayTemp and todayDesc.
		int[] prompt = { R.id.todayWind, R.id.tvTemp, R.id.todayTemp, R.id.todayTemp };
		int[] desc = { R.id.todayDesc, R.id.tvDes, R.id.todayDesc, R.id.todayDesc };
		for (int k = 0; k < 4; k++)
			assertEquals(PROMPT, text(w[k], prompt[k]));
		WeatherHelper.saveTimedValue(app, BJ, json("北京", "3", "多云转晴"));
		// The update broadcast makes every provider redraw from the report now stored.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		idle();
		for (int k = 0; k < 4; k++) {
			assertEquals("北京", text(w[k], R.id.cityTV));
			assertEquals("3°", text(w[k], R.id.todayTempNow));
			assertEquals("多云转晴", text(w[k], desc[k]));
			// The more_4x1 widget (k == 1) puts today's range in tvTemp, the others in todayTemp.
			assertEquals("10/0℃", text(w[k], k == 1 ? R.id.tvTemp : R.id.todayTemp));
		}
		assertEquals("北风3级", text(w[0], R.id.todayWind));
		assertEquals("湿度:45%", text(w[2], R.id.todayWet));
	}

	@Test
	public void forecastWidgetsShowFollowingDays() {
		cities(BJ, BJ + ":北京");
		WeatherHelper.saveTimedValue(app, BJ, json("北京", "3", "晴"));
		int[] w = widgets();
		// The more_4x1 widget shows three following days, the 4x2 five.
		assertDays(shadowOf(mgr).getViewFor(w[1]), 3);
		assertDays(shadowOf(mgr).getViewFor(w[2]), 5);
	}

	@Test
	public void clockWidgetsShowTimeDateAndLunarDate() {
		Date before = new Date();
		int[] w = widgets();
		// The hour format follows the device's 24-hour setting.
		Function<Date, String> time = d -> new SimpleDateFormat(DateFormat.is24HourFormat(app) ? "HH:mm" : "h:mm").format(d);
		assertNow(time, before, w[2], R.id.tvTime);
		assertNow(time, before, w[3], R.id.tvTime);
		assertNow(d -> new SimpleDateFormat("yyyy年M月dd日").format(d), before, w[2], R.id.tvDay);
		assertNow(d -> new SimpleDateFormat("EEEE").format(d) + lunar(d, "   "), before, w[2], R.id.tvWeek);
		assertNow(d -> new SimpleDateFormat("M/dd EE").format(d) + lunar(d, " "), before, w[3], R.id.tvDay);
	}

	@Test
	public void tapOnCityMovesEveryWidgetToNextCity() {
		cities(BJ, BJ + ":北京", SH + ":上海");
		WeatherHelper.saveTimedValue(app, BJ, json("北京", "3", "晴"));
		WeatherHelper.saveTimedValue(app, SH, json("上海", "9", "晴"));
		int[] w = widgets();
		// A tap on the city of one widget moves the shared widget city to the next saved city, so
		// all four widgets redraw with it.
		view(w[1], R.id.cityTV).performClick();
		idle();
		for (int k = 0; k < 4; k++)
			assertEquals("上海", text(w[k], R.id.cityTV));
	}

	/** The widget city's stored weather is 1° and stale; the weather server has 3°. */
	void staleWidgetCity() throws Exception {
		cities(BJ, BJ + ":北京");
		DBMapBean old = new DBMapBean();
		old.key.set(BJ);
		old.value.set(json("北京", "1", "晴"));
		// Time stamp "0" marks the stored 1° report as stale, so a refresh must fetch the server's
		// 3°.
		old.timeStamp.set("0");
		old.save(app);
		serve("api.weather360.info", BJ, json("北京", "3", "晴"));
	}

	/** Runs the service that was started, which must be WeatherService, and waits for the widget's 3°. */
	void runWeatherServiceUntilShown(int widget) throws Exception {
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		// The started intent is resolved through the package manager, so the assertion names the
		// service that would really receive it.
		assertEquals(WeatherService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		// Robolectric does not run started services by itself; building the service and delivering
		// one start command runs the fetch.
		Robolectric.buildService(WeatherService.class, started).create().startCommand(0, 1);
		waitFor(() -> text(widget, R.id.todayTempNow).equals("3°"));
	}

	/** The report fetched has no forecast for day 4: every widget and the notification show days 1 to 3. */
	@Test
	public void refreshFetchesStaleWeatherForWidgetsAndNotification() throws Exception {
		staleWidgetCity();
		// Replaces the served report with one whose day 4 range, 14℃~4℃, is empty.
		serve("api.weather360.info", BJ, json("北京", "3", "晴").replace("14℃~4℃", ""));
		WeatherHelper.saveValue(app, "Settings.notify", "true");
		int[] w = widgets();
		assertEquals("1°", text(w[0], R.id.todayTempNow));
		view(w[0], R.id.refreshTV).performClick();
		// Idling runs the work posted by the refresh tap, so the service start is recorded before
		// it is read.
		idle();
		runWeatherServiceUntilShown(w[0]);
		for (int k = 1; k < 4; k++)
			assertEquals("3°", text(w[k], R.id.todayTempNow));
		assertNotNull(WeatherHelper.getCachedValue(app, BJ));
		assertEquals("3°", text(notification(), R.id.todayTempNow));
		// With day 4 empty, the forecast widgets and the notification show only days 1 to 3, and
		// the notification's fourth temperature is blank.
		assertDays(shadowOf(mgr).getViewFor(w[1]), 3);
		assertDays(shadowOf(mgr).getViewFor(w[2]), 3);
		assertDays(notification(), 3);
		assertEquals("", text(notification(), id("tvTemp4")));
	}

	@Test
	public void updateAlarmRefreshesWidgetsWithoutA4x1() throws Exception {
		staleWidgetCity();
		int w = shadowOf(mgr).createWidget(Weathers4x2WidgetProvider.class, R.layout.widget_4x2);
		// ENABLED is delivered to the provider directly, which schedules the alarms; the hourly
		// one is then fired by hand.
		new Weathers4x2WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			if (alarm.interval == 3600000)
				alarm.operation.send();
		idle();
		runWeatherServiceUntilShown(w);
	}

	@Test
	public void leavingSettingsRedrawsWidgetsWithNewAlpha() {
		cities(BJ, BJ + ":北京");
		WeatherHelper.saveTimedValue(app, BJ, json("北京", "3", "晴"));
		int[] w = widgets();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings.get().findViewById(R.id.setting_widget_bg_alpha).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Item 5 is picked and then confirmed; pausing the settings screen triggers the redraw,
		// and each background's alpha must be 5 × 255 / 10 = 127 by integer division.
		shadowOf(d).clickOnItem(5);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settings.pause();
		idle();
		for (int k = 0; k < 4; k++)
			assertEquals(5 * 255 / 10, ((ImageView) view(w[k], R.id.bgImg)).getImageAlpha());
	}

	@Test
	public void cityWidgetsEachFetchTheirOwnCity() throws Exception {
		int[] w = shadowOf(mgr).createWidgets(CitysWeatherWidgetProvider.class, R.layout.widget_2x1, 3);
		// Each city widget reads its city code from default preferences under its widget id
		// written as a string.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(w[0] + "", BJ)
				.putString(w[1] + "", SH).putString(w[2] + "", TJ).commit();
		serve("api.forecast-one.example", BJ, json("北京", "3", "晴"));
		serve("api.forecast-one.example", SH, json("上海", "9", "小雨"));
		// Clears earlier service starts, so the next one recorded comes from this broadcast.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CitysWeatherService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(CitysWeatherService.class, started).create().startCommand(0, 1);
		waitFor(() -> text(w[0], R.id.cityTV).equals("北京") && text(w[1], R.id.cityTV).equals("上海"));
		assertEquals("3°", text(w[0], R.id.todayTempNow));
		assertEquals("9°", text(w[1], R.id.todayTempNow));
		assertEquals("小雨", text(w[1], R.id.todayDesc));
		for (int k = 0; k < 2; k++) {
			// Tapping clickTV starts an activity carrying that widget's city code in the
			// CountyTown.code extra.
			view(w[k], R.id.clickTV).performClick();
			assertEquals(k == 0 ? BJ : SH, shadowOf(app).getNextStartedActivity().getStringExtra("CountyTown.code"));
		}
		// the server has nothing for 天津: its widget keeps the prompt
		assertEquals("点击更新天气", text(w[2], R.id.todayTemp));
	}

	@Test
	public void enabledSchedulesUpdateAndMinuteAlarms() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		AppWidgetProvider[] providers = { new WeatherBigWidgetProvider(), new Weathers4WidgetProvider(),
				new Weathers4x2WidgetProvider(), new WeatherClockWidgetProvider() };
		for (int k = 0; k < 4; k++) {
			// Cancelling between providers keeps each provider's alarms apart.
			am.cancelAll();
			// as the system does, ENABLED goes to the one provider (Robolectric's sendBroadcast ignores the component)
			providers[k].onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
			TreeSet<Long> intervals = new TreeSet<Long>();
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
				intervals.add(alarm.interval);
			// The TreeSet sorts and merges intervals: the first two providers set only the hourly
			// alarm, and the 4x2 and clock providers add a one-minute alarm.
			assertEquals(k < 2 ? "[3600000]" : "[60000, 3600000]", intervals.toString());
		}
	}

	@Test
	public void timeTapOpensInstalledClockApp() throws Exception {
		int[] w = widgets();
		view(w[2], R.id.tvTime).performClick();
		idle();
		// With no launcher clock activity registered, tapping the time starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		ComponentName clock = new ComponentName("com.example.deskclock", "com.example.deskclock.DeskClock");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(clock);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Once an activity with a MAIN/LAUNCHER filter is registered, a tap on the other clock
		// widget's time must start it.
		pm.addIntentFilterForActivity(clock, launcher);
		view(w[3], R.id.tvTime).performClick();
		idle();
		assertEquals(clock, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void leavingAppShowsNotificationUntilComingBack() {
		cities(BJ, BJ + ":北京");
		WeatherHelper.saveTimedValue(app, BJ, json("北京", "3", "多云转晴"));
		WeatherHelper.saveValue(app, "Settings.notify", "true");
		WeatherHelper.saveValue(app, "showHelp", "false");
		ActivityController<iWeather> activity = Robolectric.buildActivity(iWeather.class).setup();
		// 400 ms of looper time covers the delayed screen build before the activity pauses.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Pausing with Settings.notify true posts notification 4000201, and resuming removes it.
		activity.pause();
		View n = notification();
		assertEquals("北京", text(n, R.id.cityTV));
		assertEquals("3°", text(n, R.id.todayTempNow));
		assertEquals("多云转晴", text(n, R.id.tvDes));
		assertEquals("10/0℃", text(n, R.id.tvTemp));
		// The notification shows four following days.
		assertDays(n, 4);
		activity.resume();
		assertNull(shadowOf(nm()).getNotification(4000201));
	}

	@Test
	public void nextCityWrapsAround() {
		cities(TJ, BJ + ":北京", SH + ":上海", TJ + ":天津");
		// Starting from the last saved city, refreshWidget wraps to the first and then moves on in
		// saved order.
		WeatherHelper.refreshWidget(app);
		assertEquals(BJ, WeatherHelper.getWidgetCity(app));
		WeatherHelper.refreshWidget(app);
		assertEquals(SH, WeatherHelper.getWidgetCity(app));
	}

	@Test
	public void notificationKeepsLongDescriptionWithoutZhuan() {
		// A long description without 转 must be shown whole in the notification.
		WeatherHelper.saveTimedValue(app, BJ, json("北京", "3", "小雨到中雨伴有大风"));
		Notification n = WeatherHelper.buildNotification(app, BJ);
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("小雨到中雨伴有大风", text(v, R.id.tvDes));
		assertEquals("10/0℃", text(v, R.id.tvTemp));
		// The small icon comes from the report's img value "0".
		assertEquals(R.drawable.day0, n.icon);
		assertDays(v, 4);
	}
}
