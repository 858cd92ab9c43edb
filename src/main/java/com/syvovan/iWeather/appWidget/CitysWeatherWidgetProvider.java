/*
 * Turns widget broadcasts into runs of CitysWeatherService, which redraws every instance of this
 * widget. The explicit update and setting-change actions start it at once, a connectivity change
 * starts it only when the network is up, and a widget pick is only logged.
 */
package com.syvovan.iWeather.appWidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.analytics.agent.EventAgent;
import com.syvovan.iWeather.util.WeatherHelper;

public class CitysWeatherWidgetProvider extends AppWidgetProvider {
	private static final String logTag = CitysWeatherWidgetProvider.class.getSimpleName();

	/**
	 * super.onReceive is never called, so AppWidgetProvider's onUpdate-style callbacks never fire
	 * and every action is handled here.
	 */
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, CitysWeatherWidgetProvider.class);
		int[] appWidgetIds = mgr.getAppWidgetIds(cn);
		// With no placed instances, nothing is logged or started.
		if ((appWidgetIds == null) || (appWidgetIds.length == 0)) {
			return;
		}

		WeatherHelper.logDebug(logTag, intent.getAction());
		String action = intent.getAction();
		if (("com.syvovan.iWeather.appWidget.WEATHER_AUTO_UPDATE"
				.equals(action))
				|| ("android.appwidget.action.APPWIDGET_UPDATE"
						.equals(action))
				|| ("com.syvovan.iWeather.appWidget.SETTING_UPDATE"
						.equals(action))) {
			Intent updateIntent = new Intent(context, CitysWeatherService.class);
			context.startService(updateIntent);
		} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
			if (WeatherHelper.isNetworkAvailable(context)) {
				Intent updateIntent = new Intent(context,
						CitysWeatherService.class);
				context.startService(updateIntent);
			}
		} else if ("android.appwidget.action.APPWIDGET_PICK".equals(action))
			EventAgent.onEvent(context, "widget", logTag);
	}
}
