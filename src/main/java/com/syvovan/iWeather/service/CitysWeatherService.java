/*
 * Redraws every home-screen widget of CitysWeatherWidgetProvider each time the service is started.
 * For each widget id it reads a city code from the default shared preferences, using that id as
 * the key, and skips codes that are missing or not nine characters long. If the city has cached
 * data, that data goes straight to CitysWeatherCallback as if it were an HTTP reply. Otherwise
 * buildViews redraws the widget first, and the weather is then requested over HTTP with the same
 * callback, which holds a reference to this service.
 */
package com.syvovan.iWeather.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.syvovan.iWeather.R;
import com.syvovan.iWeather.appWidget.CitysWeatherWidgetProvider;
import com.syvovan.iWeather.iWeather;
import com.syvovan.iWeather.model.WeatherInfo;
import com.syvovan.iWeather.util.WeatherUtils;

import org.net.http.client.HttpCallback;
import org.net.http.client.HttpManager;

public  class CitysWeatherService extends Service{
	String tag=CitysWeatherService.class.getSimpleName();
	int updateCount=0;
	int []appWidgetIds;
	HttpCallback weatherCallback=new CitysWeatherCallback(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Returns null when no city has been chosen for this widget id.
	 */
	final String getCityCode(int appWidgetId){
		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(this);
		return preferences.getString(String.valueOf(appWidgetId), null);
	}
	
	//显示更新的天气
	 protected final RemoteViews buildViews(Context context,String CityCode) {
		 // Builds the 2x1 layout for one city. With stored weather, a tap opens the iWeather
		 // activity for that city. Without it, the fields are blanked and a tap asks the widget
		 // provider to update.
		 RemoteViews rv=new RemoteViews(context.getPackageName(), R.layout.widget_2x1);
		 WeatherUtils.getInstance();
			final WeatherInfo weather=WeatherUtils.getWeather(context, CityCode);
			if(weather!=null){
				Intent intent=new Intent(context,iWeather.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						|Intent.FLAG_ACTIVITY_CLEAR_TOP
						|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("CountyTown.code", CityCode);
				// The city code's hash is the request code, so widgets for different cities keep
				// separate PendingIntents, each with its own extra.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, CityCode.hashCode(), intent,0);
				rv.setOnClickPendingIntent(R.id.clickTV, pendingIntent);
				
				if(Build.VERSION.SDK_INT>7){
					// The setting holds an index into update_alpha_values, whose entries are
					// tenths of full opacity; an entry of 7 gives 7*255/10 = 178.
					int bgalpha=Integer.parseInt(WeatherUtils.getSetting(this, "Settings.Alpha", "0"));
					bgalpha=Integer.parseInt(context.getResources().getStringArray(R.array.update_alpha_values)[bgalpha])*255/10;
					rv.setInt(R.id.bgImg,"setAlpha",bgalpha);
	            }
				
				rv.setTextViewText(R.id.cityTV,weather.city);
				rv.setTextViewText(R.id.todayTempNow,String.valueOf(weather.currentTemp)+"°");
				rv.setTextViewText(R.id.todayTemp,weather.temperature);
				rv.setTextViewText(R.id.todayDesc,weather.description);
				rv.setImageViewBitmap(R.id.todayImg, WeatherUtils.getWeatherIcon(context,weather.icon));
			}else{
				rv.setTextViewText(R.id.cityTV, "");
	    		rv.setTextViewText(R.id.todayTempNow,"");
	    		rv.setTextViewText(R.id.todayDesc,"");
	            rv.setTextViewText(R.id.todayTemp,"点击更新天气");
				rv.setImageViewResource(R.id.todayImg, R.drawable.day0);
				Intent intent = new Intent(context,CitysWeatherWidgetProvider.class); 
				intent.setAction("com.syvovan.iWeather.AUTO_UPDATE");
				// Request code 0 with FLAG_UPDATE_CURRENT makes every city without data share one
				// broadcast PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.clickTV,pendingIntent);
		}//end else do not have weather
			return rv;
		}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context=getApplicationContext();
		AppWidgetManager widgetManager=AppWidgetManager.getInstance(context);
		appWidgetIds=widgetManager.getAppWidgetIds(new ComponentName(context, CitysWeatherWidgetProvider.class));
		updateCount=0;
		for(int appWidgetId:appWidgetIds){
			String CityCode=getCityCode(appWidgetId);
			if(CityCode!=null&&CityCode.length()==9){
				// Cached data skips the network: it is passed to the callback along with the URL
				// the request would have used.
				String data=WeatherUtils.getCachedData(context, CityCode);//读取缓存的
				if(data!=null&&!"".equals(data)){
					String url="http://api.weather.example/v1/weather/city/"+CityCode;
					weatherCallback.onResponse(data,url);
				}else{
					// A failure while drawing the placeholder is only logged, so the HTTP request
					// below is still made.
					try{
						RemoteViews remoteViews =buildViews(context, CityCode);
						widgetManager.updateAppWidget(appWidgetId, remoteViews);}
					catch (Exception e) {
							e.printStackTrace();
					}//end try catch
					String url="http://api.weather.example/v1/weather/city/"+CityCode;
					HttpManager.getInstance().getString(url, weatherCallback);
				}
			}
		}//end for (int appWidgetId : appWidgetIds) 
		return START_STICKY;
	}

}
