/*
 * Refreshes every placed CitysWeatherWidgetProvider widget, each of whose ids maps to a saved city
 * number in the default shared preferences. For each one the service either feeds a cached
 * forecast body to weatherCallback or draws placeholder views and fetches the forecast over HTTP,
 * while buildWeatherViews turns stored WeatherInfo into RemoteViews for one city.
 */
package com.syvovan.iWeather.appWidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.syvovan.iWeather.R;
import com.syvovan.iWeather.iWeather;
import com.syvovan.iWeather.bean.WeatherInfo;
import com.syvovan.iWeather.util.WeatherHelper;

import org.net.http.client.HttpCallback;
import org.net.http.client.HttpRequester;

public class CitysWeatherService extends Service
{
  int[] appWidgetIds;
  String tag = CitysWeatherService.class.getSimpleName();
  int pendingCount = 0;

  HttpCallback weatherCallback = new CitysWeatherCallback(this);

  public IBinder onBind(Intent intent) {
    return null;
  }

  final String getSavedCity(int appWidgetId)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Keys are the widget id as a decimal string; null means no city has been saved for that
    // widget.
    return prefs.getString(appWidgetId + "", null);
  }

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	Context context = getApplicationContext();
	AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	ComponentName cn = new ComponentName(context, CitysWeatherWidgetProvider.class);
	this.appWidgetIds = mgr.getAppWidgetIds(cn);
	this.pendingCount = 0;
	for (int appWidgetId : this.appWidgetIds) {
		String cityno = getSavedCity(appWidgetId);
		// Only city numbers of exactly nine characters are used; any other value counts toward
		// pendingCount just like a missing one.
		if ((cityno == null) || (cityno.length() != 9)) {
			this.pendingCount++;
			continue;
		}
		String cachedWeather = WeatherHelper.getCachedValue(context, cityno);
		if ((cachedWeather == null) || ("".equals(cachedWeather))) {
			// Without a cached body the widget is first drawn by buildWeatherViews, which falls
			// back to a tap-to-update placeholder when no WeatherInfo is stored, and then the
			// fetch starts.
			mgr.updateAppWidget(appWidgetId, buildWeatherViews(context, cityno));
			HttpRequester.getInstance()
					.get("http://api.forecast-one.example/v1/weather/city/" + cityno,
							this.weatherCallback);
		} else {
			// A cached body goes to onSuccess with the same URL a fetch would use, so both paths
			// share one handler.
			this.weatherCallback.onSuccess(cachedWeather, "http://api.forecast-one.example/v1/weather/city/"
							+ cityno);
		}
	}
	// The service stops here only when no widget had a usable city; with zero widgets, 0 >= 0 also
	// stops it.
	if (this.pendingCount >= this.appWidgetIds.length)
		stopSelf();
	return START_STICKY;
}

protected final RemoteViews buildWeatherViews(Context context, String cityno) {
	RemoteViews rView = new RemoteViews(context.getPackageName(),R.layout.widget_2x1);
	WeatherHelper.logDebug(this.tag, "getWeatherInfo:" + cityno);
	WeatherHelper.initDatabase(context);
	WeatherInfo weather = WeatherHelper.getWeatherInfo(context, cityno);
	if (weather == null) {
		rView.setTextViewText(R.id.cityTV, "");
		rView.setTextViewText(R.id.todayTempNow, "");
		rView.setTextViewText(R.id.todayDesc, "");
		rView.setTextViewText(R.id.todayTemp, "点击更新天气");
		rView.setImageViewResource(R.id.todayImg, R.drawable.day0);
		// With no stored info, a tap broadcasts WEATHER_AUTO_UPDATE to CitysWeatherWidgetProvider,
		// which starts this service again.
		Intent intent = new Intent(context, CitysWeatherWidgetProvider.class);
		intent.setAction("com.syvovan.iWeather.appWidget.WEATHER_AUTO_UPDATE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		rView.setOnClickPendingIntent(R.id.clickTV, pendingIntent);
	} else {
		Intent intent = new Intent(context, iWeather.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("CountyTown.code", cityno);
		// Using the city's hashCode as request code keeps one PendingIntent per city, since
		// intents differing only in extras would otherwise share one.
		rView.setOnClickPendingIntent(R.id.clickTV,
				PendingIntent.getActivity(context, cityno.hashCode(), intent, 0));
		if (Build.VERSION.SDK_INT > 7) {
			// The saved index picks an entry of update_alpha_values, scaled as 255 * entry / 10
			// with integer division, so an entry of 5 gives 127.
			int alphaIndex = Integer.parseInt(WeatherHelper
					.getSetting(this, "Settings.Alpha", "0"));
			String[] alphaValues = context.getResources().getStringArray(R.array.update_alpha_values);
			rView.setInt(
					R.id.bgImg,
					"setAlpha",
					255 * Integer.parseInt(alphaValues[alphaIndex]) / 10);
		}
		rView.setTextViewText(R.id.cityTV, weather.cityName);
		rView.setTextViewText(R.id.todayTempNow, weather.temperature + "°");
		rView.setTextViewText(R.id.todayTemp, weather.temperatureRange);
		rView.setTextViewText(R.id.todayDesc, weather.weatherDesc);
		Uri img = WeatherHelper.getWeatherIconUri(context, weather.iconUrl);
		rView.setImageViewUri(R.id.todayImg, img);
	}
	return rView;
}
}
