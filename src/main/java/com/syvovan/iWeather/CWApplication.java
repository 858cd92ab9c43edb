package com.syvovan.iWeather;

import android.app.Application;

import java.util.Properties;

public class CWApplication extends Application {
	/**
	 * Starts as null, and this class never assigns it.
	 */
	public static Properties configProperties=null;
	public CWApplication() {
	}
	
}
