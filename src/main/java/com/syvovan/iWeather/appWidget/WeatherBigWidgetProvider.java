/*
 * Draws the single-city widget_4x1 layout and drives its refresh cycle. Connectivity and refresh
 * actions start the weather service through an action intent, while update, info, setting and
 * refresh actions rebuild one RemoteViews from the city WeatherHelper.getWidgetCity returns and
 * push it to every instance. The refreshing flag is static so it outlives a single onReceive call,
 * letting a refresh tap show a progress indicator until a later redraw.
 */
package com.syvovan.iWeather.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.analytics.agent.EventAgent;
import com.syvovan.iWeather.R;
import com.syvovan.iWeather.iWeather;
import com.syvovan.iWeather.bean.WeatherInfo;
import com.syvovan.iWeather.util.WeatherHelper;

public class WeatherBigWidgetProvider extends AppWidgetProvider {
	private String tag = getClass().getSimpleName();
	private static boolean refreshing = false;

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		WeatherHelper.logDebug(this.tag, intent.getAction());
		if (("android.net.conn.CONNECTIVITY_CHANGE".equals(action))
				|| ("com.syvovan.iWeather.appWidget.ACTION_REFRESH"
						.equals(action))
				|| ("com.syvovan.iWeather.appWidget.WEATHER_AUTO_UPDATE"
						.equals(action))) {
			// Without a network the service is not started and refreshing is left as it was.
			if (WeatherHelper.isNetworkAvailable(context)) {
				refreshing = true;
				// setPackage keeps the implicit service action resolved within this app's own
				// package.
				context.startService(new Intent(
						"com.syvovan.iWeather.appWidget.WEATHER_SERVICE").setPackage(context.getPackageName()));
			}
		}
		// ACTION_REFRESH passes both this test and the one above, so the flag is already set and
		// the service started before this redraw; any other action reaching here resets the flag
		// to false.
		if (("android.appwidget.action.APPWIDGET_UPDATE".equals(action))
				|| ("com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE"
						.equals(action))
				|| ("com.syvovan.iWeather.appWidget.SETTING_UPDATE"
						.equals(action))
				|| ("com.syvovan.iWeather.appWidget.ACTION_REFRESH"
						.equals(action))) {
			// A refresh tap draws the progress indicator; the redraw after the fetch clears it.
			refreshing = refreshing && "com.syvovan.iWeather.appWidget.ACTION_REFRESH".equals(action);
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, getClass());
			int[] appWidgetIds = mgr.getAppWidgetIds(cn);
			if ((appWidgetIds == null) || (appWidgetIds.length == 0)) {
				return;
			}
			RemoteViews rView = new RemoteViews(context.getPackageName(),
					R.layout.widget_4x1);

			WeatherHelper.initDatabase(context);
			String cityno = WeatherHelper.getWidgetCity(context);
			WeatherInfo weather = WeatherHelper.getWeatherInfo(context, cityno);

			Intent refreshIntent = new Intent(context,
					WeatherBigWidgetProvider.class);
			refreshIntent.setAction("com.syvovan.iWeather.appWidget.ACTION_REFRESH");
			rView.setOnClickPendingIntent(
					R.id.refreshTV,
					PendingIntent.getBroadcast(context, 0, refreshIntent,
							PendingIntent.FLAG_UPDATE_CURRENT));
			Intent activityIntent = new Intent(context, iWeather.class);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activityIntent.putExtra("CountyTown.code", cityno);

			// FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so a tap
			// opens iWeather on the city drawn most recently, not one from an earlier redraw.
			rView.setOnClickPendingIntent(R.id.clickTV, PendingIntent
					.getActivity(context, 0, activityIntent,
							PendingIntent.FLAG_UPDATE_CURRENT));

			Intent nextCityIntent = new Intent(
					"com.syvovan.iWeather.appWidget.NEXT_CITY");
			// Tapping the city name sends NEXT_CITY, which the NEXT_CITY branch below hands to
			// WeatherHelper.refreshWidget.
			rView.setOnClickPendingIntent(R.id.cityTV,
					PendingIntent.getBroadcast(context, 0, nextCityIntent,PendingIntent.FLAG_UPDATE_CURRENT));

			if (refreshing) {
				rView.setViewVisibility(R.id.refreshBtn, View.INVISIBLE);
				rView.setViewVisibility(R.id.pgbRefreshing, View.VISIBLE);
			} else {
				rView.setViewVisibility(R.id.pgbRefreshing, View.INVISIBLE);
				rView.setViewVisibility(R.id.refreshBtn, View.VISIBLE);
			}
			// With no stored info, all text is blanked and the wind field carries the prompt to
			// set up the weather.
			if (weather == null) {
				rView.setTextViewText(R.id.cityTV, "");
				rView.setTextViewText(R.id.todayTempNow, "");
				rView.setTextViewText(R.id.todayTemp, "");
				rView.setTextViewText(R.id.todayDesc, "");
				rView.setTextViewText(R.id.todayTV, "");
				rView.setTextViewText(R.id.todayWind, "点击设置天气");
				rView.setImageViewResource(R.id.todayImg, R.drawable.day0);
			} else {
				if (Build.VERSION.SDK_INT > 7) {
					// The same opacity mapping as the multi-city widget: the saved index selects
					// an entry of update_alpha_values, scaled as 255 * entry / 10, so an entry of
					// 10 gives 255.
					int alphaIndex = Integer.parseInt(WeatherHelper
							.getSetting(context, "Settings.Alpha", "0"));
					String[] alphaValues = context.getResources().getStringArray(
							R.array.update_alpha_values);
					rView.setInt(
							R.id.bgImg,
							"setAlpha",
							255 * Integer.parseInt(alphaValues[alphaIndex]) / 10);
				}
				rView.setTextViewText(R.id.cityTV, weather.cityName);
				rView.setTextViewText(R.id.todayTempNow, weather.temperature + "°");
				rView.setTextViewText(R.id.todayTemp, weather.temperatureRange);
				rView.setTextViewText(R.id.todayDesc, weather.weatherDesc);
				rView.setTextViewText(R.id.todayTV, weather.date);
				rView.setTextViewText(R.id.todayWind, weather.wind);
				Uri img = WeatherHelper.getWeatherIconUri(context, weather.iconUrl);
				rView.setImageViewUri(R.id.todayImg, img);
			}
			// Every instance receives the same views, so all of them show the one widget city.
			mgr.updateAppWidget(appWidgetIds, rView);
		} else if ("com.syvovan.iWeather.appWidget.NEXT_CITY".equals(action)) {
			WeatherHelper.refreshWidget(context);
		} else if ("android.appwidget.action.APPWIDGET_ENABLED".equals(action)) {
			// When the first instance is placed, WEATHER_AUTO_UPDATE broadcasts are scheduled, and
			// these come back through the service-start branch above.
			WeatherHelper.scheduleUpdate(context,
					"com.syvovan.iWeather.appWidget.WEATHER_AUTO_UPDATE");
		} else if ("android.appwidget.action.APPWIDGET_PICK".equals(action))
			EventAgent.onEvent(context, "widget", this.tag);
	}
}
