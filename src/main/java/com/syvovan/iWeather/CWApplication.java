/*
 * Sets up the app process at start: onCreate initialises the weather database through
 * WeatherHelper, then installs CrashHandler as the default handler for uncaught exceptions.
 */
package com.syvovan.iWeather;

import android.app.Application;

import com.syvovan.iWeather.util.CrashHandler;
import com.syvovan.iWeather.util.WeatherHelper;

import java.util.Properties;

public class CWApplication extends Application {
	public static Properties configProperties=null;
	public CWApplication() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		WeatherHelper.initDatabase(this);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	}
	
}
