/*
 * Keeps weather for the current city up to date while the service runs. onCreate registers
 * ClockReceiver for minute ticks, clock and time-zone changes, and the app's AUTO_UPDATE and
 * SETTING_UPDATE broadcasts. refreshWeather either announces cached data with a WEATHER_UPDATE
 * broadcast and a notification, or fetches the data over HTTP through ClockWeatherCallback.
 * onDestroy sends a TIMER_SERVICE broadcast and then unregisters the receiver.
 */
package com.syvovan.iWeather.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.syvovan.iWeather.util.WeatherUtils;

import org.net.http.client.HttpCallback;
import org.net.http.client.HttpManager;

public class ClockService extends Service{
	/**
	 * One fixed id, so the cancel and notify below replace the single notification rather than
	 * adding another.
	 */
	final private int NotifyClass=4000201;
	String tag=ClockService.class.getSimpleName();
	String CityCode=null;
	BroadcastReceiver updateReceiver=new ClockReceiver(this);
	HttpCallback weatherCallback=new ClockWeatherCallback(this);
	
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter=new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction("com.syvovan.iWeather.AUTO_UPDATE");
		filter.addAction("com.syvovan.iWeather.SETTING_UPDATE");
		registerReceiver(updateReceiver, filter);
		WeatherUtils.initialize(this);
	}
	
	final void showNotification(){
		boolean NotifyEnableND =false;
		// Boolean.parseBoolean treats anything but "true", in any case, as off, so a missing
		// setting leaves notifications disabled.
		String de=WeatherUtils.getSetting(getApplicationContext(), "Settings.notify", "false");
		NotifyEnableND=Boolean.parseBoolean(de);
        if(!NotifyEnableND)return;
        // Uses the CityCode field, which refreshWeather sets before calling here.
        Notification n=WeatherUtils.buildNotification(this, CityCode);
        //提示应用消息的管理器
        final String ns=Context.NOTIFICATION_SERVICE;
        final NotificationManager mNManager = 
        			(NotificationManager) getSystemService(ns);
        
        mNManager.cancel(NotifyClass);
        mNManager.notify(NotifyClass, n);
	}

	public final void refreshWeather(){
		CityCode=WeatherUtils.getCurrentCityCode(this);
		if(CityCode!=null){
        	// Any non-null cached value counts as present, even an empty one, so no request is
        	// made for it.
        	String data=WeatherUtils.getCachedData(this, CityCode);//读取缓存的
        	if(data!=null){
        		Intent intent=new Intent("com.syvovan.iWeather.WEATHER_UPDATE");
				sendBroadcast(intent);
				showNotification();
			}else{
				String url="http://api.weather.example/v1/weather/city/"+CityCode;				
				HttpManager.getInstance().getString(url,weatherCallback);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		refreshWeather();
        return START_STICKY; 
	}
	
	
	@Override
	public void onDestroy() {
		sendBroadcast(new Intent("com.syvovan.iWeather.TIMER_SERVICE"));
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
