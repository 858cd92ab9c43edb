/*
 * Refreshes the weather of the widget city in the background. If a cached value exists, it
 * broadcasts WEATHER_INFO_UPDATE, refreshes the notification and stops at once. Otherwise it
 * requests the city from the weather API and leaves the broadcast, the notification and the stop
 * to WeatherServiceCallback, which reads cityCode and calls updateNotification on this instance.
 */
package com.syvovan.iWeather.appWidget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syvovan.iWeather.util.WeatherHelper;

import org.net.http.client.HttpCallback;
import org.net.http.client.HttpRequester;

public class WeatherService extends Service {
	static String logTag = WeatherService.class.getSimpleName();

	/**
	 * Set on each start; the callback saves the reply under this code, so it must hold the city of
	 * the request in flight.
	 */
	String cityCode = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			WeatherHelper.initDatabase(getApplicationContext());
			cityCode = WeatherHelper
					.getWidgetCity(getApplicationContext());
             System.out.println("refreshCityWeather:"+cityCode); 
            
			if (cityCode != null) {
				String data = WeatherHelper.getCachedValue(
						getApplicationContext(), cityCode);

				if (data != null) {
					sendBroadcast(new Intent(
							"com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE"));
					updateNotification();
					WeatherHelper.logDebug("cache weatherService ", cityCode);
					stopSelf();
				} else {
					
					String address = "http://api.weather360.info/v1/weather/city/"
							+ cityCode;
					HttpRequester.getInstance().get(address, callback);
				}

			} else {
				// Redrawn as after a fetch, so the 4x1 drops its refreshing state.
				sendBroadcast(new Intent(
						"com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE"));
				stopSelf();
			}
		} else {
			WeatherHelper.logDebug(logTag, "stopSelf()");
			stopSelf();

		}
		// START_STICKY lets the system restart the service with a null intent, which the final
		// else branch answers by stopping.
		return START_STICKY;
	}

	HttpCallback callback = new WeatherServiceCallback(
			this);

	/**
	 * 在天气更新以后更新notification通知
	 */
	final void updateNotification() {
		WeatherHelper.initDatabase(getApplicationContext());
		String s = WeatherHelper.getSetting(
				getApplicationContext(), "Settings.notify", "false");
		// The notification is shown only when the notify setting parses as true. The fixed id is
		// cancelled before notify, so the new notification replaces any earlier one.
		if (Boolean.parseBoolean(s)) { // 此时要增加notification
			Notification n = WeatherHelper.buildNotification(
					WeatherService.this, cityCode);

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager
					.cancel(4000201);
			notificationManager
					.notify(4000201,
							n);
		}
	};

}
