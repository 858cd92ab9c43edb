/*
 * parse fills every field from one JSON object and checks the first six forecast days, turning
 * each day's range into the numbers kept in highs and lows.
 */
package com.syvovan.iWeather.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One city's weather report as the weather server sends it (the format is in the README).
 * date holds the report's day ("2026年12月16日") and time its hour:minute ("08:00"), so that
 * date + " " + time reads as "yyyy年MM月dd日 HH:mm".
 */
public final class WeatherInfo {
	public String cityName;
	public String temperature;// 当前温度
	public String weatherDesc;
	public String temperatureRange;// 今天的温度范围
	public String iconUrl;// 图标代码
	public String wind;
	public String humidity;
	public String date;
	public String time;
	/**
	 * Six days, index 0 is the report's day.
	 */
	public ArrayList<ForecastInfo> forecasts = new ArrayList<ForecastInfo>();
	/**
	 * The six days' highs and lows, read from their temperatures ("6/-4℃"); 0 for a day with no
	 * forecast (an empty temperature).
	 */
	public int[] highs = new int[6];
	public int[] lows = new int[6];

	/**
	 * Throws when a field is missing, fewer than six forecast days come or a day's temperature is
	 * neither empty nor a whole-number high and low.
	 */
	public final void parse(String json) throws JSONException {
		// A missing key makes getString throw, leaving the fields read so far set.
		JSONObject o = new JSONObject(json);
		cityName = o.getString("city");
		temperature = o.getString("temp");
		weatherDesc = o.getString("weather");
		iconUrl = o.getString("img");
		wind = o.getString("wind");
		humidity = o.getString("humidity");
		date = o.getString("date");
		time = o.getString("time");
		JSONArray days = o.getJSONArray("forecast");
		// Only the first six days are read; any beyond them are ignored.
		if (days.length() < 6)
			throw new JSONException("six forecast days expected");
		for (int i = 0; i < 6; i++) {
			ForecastInfo day = new ForecastInfo(days.getJSONObject(i));
			// "6/-4℃"：高温在 "/" 前，低温在后
			String t = day.temperature.replace("℃", "");
			// Example: "6/-4℃" becomes "6/-4", so highs[i] = 6 and lows[i] = -4; "" leaves both at
			// 0; "6.5/-4" throws.
			if (t.matches("-?\\d+/-?\\d+")) {
				String[] highLow = t.split("/");
				highs[i] = Integer.parseInt(highLow[0]);
				lows[i] = Integer.parseInt(highLow[1]);
			} else if (!t.isEmpty())
				throw new JSONException("high/low expected: " + day.temperature);
			// Days are appended in order, so a forecasts index matches the same index in highs and
			// lows.
			forecasts.add(day);
		}
		// Day 0's text, with its trailing ℃ kept, such as "6/-4℃".
		temperatureRange = forecasts.get(0).temperature;
	}
}
