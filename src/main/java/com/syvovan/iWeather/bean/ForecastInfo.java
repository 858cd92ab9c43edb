/*
 * One forecast day; missing keys become empty strings, never null.
 */
package com.syvovan.iWeather.bean;

import org.json.JSONObject;

public final class ForecastInfo {

	public ForecastInfo(JSONObject jsonWeather) {
		// Example: "6℃~-4℃" becomes "6~-4℃", then "6/-4℃".
		temperature = jsonWeather.optString("temp").replaceFirst("℃", "").replace("~", "/");
		weather = jsonWeather.optString("weather");
		imageUrl = jsonWeather.optString("img");
		wind = jsonWeather.optString("wind");
	}

	public String temperature;// 温度
	public String weather;// 天气
	public String imageUrl; // 图片的URL
	public String wind;// 风向
}
