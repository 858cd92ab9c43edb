/*
 * Inflates weather_page into itself and keeps references to its views. setCityCode draws any
 * stored report for the city at once and, when no cache entry is found, requests the report with
 * httpCallback, showing a status line until onResponse or onLoadFailed changes it. updateViews
 * fills the page from weatherInfo and then starts an AqiTask, whose listener is bound to this
 * layout.
 */
package com.syvovan.iWeather;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovan.iWeather.bean.ForecastInfo;
import com.syvovan.iWeather.bean.WeatherInfo;
import com.syvovan.iWeather.util.AqiTask;
import com.syvovan.iWeather.util.WeatherHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.net.http.client.HttpRequester;

/**
 * 一个城市的天气页：当前天气、六天预报、气温走势图和空气质量。
 */
public class WeatherLayout extends LinearLayout {
	Context context;
	String cityNo;
	WeatherHttpCallback httpCallback = new WeatherHttpCallback(this);
	WeatherInfo weatherInfo;

	TextView statusTV;
	TextView cityTV;
	TextView tempNowTV;
	TextView descTV;
	TextView tempTV;
	TextView windTV;
	TextView humidityTV;
	TextView aqiTV;
	TextView timeTV;
	FrameLayout chartLayout;

	/**
	 * Forecast cell ids; cell i shows forecasts.get(i).
	 */
	static final int[] dayIds = { R.id.forecast0, R.id.forecast1, R.id.forecast2,
			R.id.forecast3, R.id.forecast4, R.id.forecast5 };

	public WeatherLayout(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.weather_page, this);
		statusTV = (TextView) findViewById(R.id.statusTV);
		cityTV = (TextView) findViewById(R.id.cityTV);
		tempNowTV = (TextView) findViewById(R.id.todayTempNow);
		descTV = (TextView) findViewById(R.id.todayDesc);
		tempTV = (TextView) findViewById(R.id.todayTemp);
		windTV = (TextView) findViewById(R.id.todayWind);
		humidityTV = (TextView) findViewById(R.id.humidityTV);
		aqiTV = (TextView) findViewById(R.id.aqiTV);
		timeTV = (TextView) findViewById(R.id.timeTV);
		chartLayout = (FrameLayout) findViewById(R.id.chartLayout);
	}

	/**
	 * Shows the stored weather at once, and fetches it again unless it was saved less than 40
	 * minutes ago.
	 */
	public void setCityCode(String code) {
		cityNo = code;
		weatherInfo = WeatherHelper.getWeatherInfo(context, code);
		if (weatherInfo != null)
			updateViews();
		// A null cached value means nothing usable is stored, so the network is asked again.
		if (WeatherHelper.getCachedValue(context, code) == null) {
			statusTV.setText("正在更新...");
			statusTV.setVisibility(View.VISIBLE);
			HttpRequester.getInstance().get(
					"http://api.forecast-one.example/v1/weather/city/" + code, httpCallback);
		}
	}

	public String getShareText() {
		if (weatherInfo == null)
			return "iWeather";
		// Example: 北京, 晴, range 6/-4℃, temperature 3 and wind 北风 give "北京 今天 晴 6/-4℃ 当前3° 北风
		// (iWeather)".
		return weatherInfo.cityName + " 今天 " + weatherInfo.weatherDesc + " "
				+ weatherInfo.temperatureRange + " 当前" + weatherInfo.temperature + "° "
				+ weatherInfo.wind + " (iWeather)";
	}

	void onResponse() {
		statusTV.setVisibility(View.GONE);
	}

	/**
	 * Needs weatherInfo set with at least six forecasts, as a successful WeatherInfo.parse leaves
	 * it.
	 */
	void updateViews() {
		WeatherInfo info = weatherInfo;
		cityTV.setText(info.cityName);
		tempNowTV.setText(info.temperature + "°");
		descTV.setText(info.weatherDesc);
		tempTV.setText(info.temperatureRange);
		windTV.setText(info.wind);
		humidityTV.setText("湿度 " + info.humidity);
		String updateTime = WeatherHelper.normalizeDate(info.date + " " + info.time, info.time);
		// The publish time is followed by whatever staleness note getStaleDataNote returns for it.
		timeTV.setText(updateTime + " 发布" + WeatherHelper.getStaleDataNote(updateTime));

		String pattern = "M月dd";
		// The Settings.showWeek setting, "true" when unset, switches the day labels from month-day
		// to short weekday names.
		if (Boolean.parseBoolean(WeatherHelper.getSetting(context, "Settings.showWeek", "true")))
			pattern = "EE";
		// the chart reads six highs and lows: a day with no forecast ("") leaves it out
		boolean allRanges = true;
		for (int i = 0; i < 6; i++) {
			ForecastInfo day = info.forecasts.get(i);
			// Example: six ranges like "6/-4℃" keep allRanges true, while one empty day makes it
			// false for good.
			allRanges &= !"".equals(day.temperature);
			View v = findViewById(dayIds[i]);
			((TextView) v.findViewById(R.id.tvDay)).setText(WeatherHelper.formatDateOffset(
					pattern, updateTime, i));
			// The icon file is decoded as buildNotification does.
			((ImageView) v.findViewById(R.id.imgIcon)).setImageBitmap(BitmapFactory
					.decodeFile(WeatherHelper.getWeatherIconUri(context, day.imageUrl).getPath()));
			((TextView) v.findViewById(R.id.tvTemp)).setText(day.temperature);
		}
		int width = getResources().getDisplayMetrics().widthPixels;
		// Cleared first, so a repeated update replaces the chart instead of stacking a second one;
		// with a missing range the area stays empty.
		chartLayout.removeAllViews();
		// The chart is the full screen width wide and half that tall, for example 720 by 360 px.
		if (allRanges)
			chartLayout.addView(TemperatureChartFactory.createTemperatureChart(context, width,
					width / 2, info.highs, info.lows, updateTime));

		// A new task is started on every update.
		new AqiTask(context, info.cityName, new WeatherLayoutListener(this)).execute();
	}

	void onLoadFailed() {
		statusTV.setText("天气更新失败");
		statusTV.setVisibility(View.VISIBLE);
	}

	void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * value is AqiTask's text, like {"aqi":57,"desc":良好}.
	 */
	void handleResult(String value) {
		try {
			// Malformed text or a missing aqi or desc key throws, and the AQI line is left as it
			// was.
			JSONObject o = new JSONObject(value);
			aqiTV.setText("AQI " + o.getInt("aqi") + " " + o.getString("desc"));
		} catch (JSONException e) {
		}
	}
}
