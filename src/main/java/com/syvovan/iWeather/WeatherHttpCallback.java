/*
 * Handles forecast responses for one WeatherLayout and walks a fixed chain of hosts: a failure or
 * unparsable reply from the primary host retries the first mirror, and one from the first mirror
 * retries the second. Each retry goes through layout.httpCallback with the same city number, and
 * onLoadFailed is reached only by failures from neither of those two hosts.
 */
package com.syvovan.iWeather;

import com.analytics.agent.EventAgent;
import com.syvovan.iWeather.bean.WeatherInfo;
import com.syvovan.iWeather.util.WeatherHelper;

import org.net.http.client.HttpCallback;
import org.net.http.client.HttpRequester;

final class WeatherHttpCallback extends HttpCallback {
	final WeatherLayout layout;

	WeatherHttpCallback(WeatherLayout layout) {
		this.layout = layout;
	}

	@Override
	public final void onFailure(String reason) {
		WeatherHelper.logDebug("http", "onFailure:" + reason);
		EventAgent.onEvent(this.layout.context, "http", "WeatherLayout:" + reason);
		// Failures whose reason names the aqi.php endpoint are dropped with no retry and no
		// failure callback.
		if (!reason.contains("aqi.php")) {
			// Fall back to the next mirror in turn
			if (reason.contains("forecast-one.example")) {
				HttpRequester.getInstance().get("http://mirror-one.example/colorWeather.php?cityno=" + this.layout.cityNo,
						this.layout.httpCallback);
				return;
			}
			if (reason.contains("mirror-one.example")) {
				HttpRequester.getInstance().get("http://mirror-two.example/colorWeather.php?cityno=" + this.layout.cityNo,
						this.layout.httpCallback);
				return;
			}
			this.layout.onLoadFailed();
		}
	}

	@Override
	public final void onSuccess(String result, String url) {
		WeatherHelper.logDebug(url, "onSuccess " + result);
		this.layout.onResponse();
		try {
			WeatherInfo info = new WeatherInfo();
			info.parse(result);
			// weatherInfo is replaced only after parse succeeds, so a bad body leaves the previous
			// data on screen, and only bodies that parsed are cached under cityNo.
			this.layout.weatherInfo = info;
			WeatherHelper.saveTimedValue(this.layout.context, this.layout.cityNo, result);
			this.layout.updateViews();
			return;
		} catch (Exception e) {
			if (url.contains("forecast-one.example")) {
				HttpRequester.getInstance().get("http://mirror-one.example/colorWeather.php?cityno=" + this.layout.cityNo,
						this.layout.httpCallback);
			} else if (url.contains("mirror-one.example")) {
				HttpRequester.getInstance().get("http://mirror-two.example/colorWeather.php?cityno=" + this.layout.cityNo,
						this.layout.httpCallback);
			}
			this.layout.showToast("天气更新失败，显示为旧数据");
		}
	}
}
