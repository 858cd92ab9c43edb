package com.syvovan.iWeather.appWidget;

import android.content.Intent;

import com.syvovan.iWeather.util.WeatherHelper;

import com.analytics.agent.EventAgent;
import org.net.http.client.HttpCallback;

/**
 * Callback for the single fetch made by WeatherService. Both outcomes broadcast a widget redraw,
 * refresh the notification and stop the service.
 */
final class WeatherServiceCallback extends HttpCallback {
    final WeatherService service;

    WeatherServiceCallback(WeatherService service1) {
        super();
        service = service1;
    }

    @Override
    public final void onFailure(String s) {
        // On failure, widgets redraw from whatever is already stored.
        WeatherHelper.logDebug("http", (new StringBuilder("onFailure ")).append(s).toString());
        EventAgent.onEvent(service, "http", s);
        service.sendBroadcast(new Intent("com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE"));
        service.updateNotification();
        service.stopSelf();
    }

    @Override
    public final void onSuccess(String s, String url) {
        // An empty body leaves the previously cached value in place.
        if (!"".equals(s)) {
            WeatherHelper.saveTimedValue(service, service.cityCode, s);
        }

        service.sendBroadcast(new Intent("com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE"));
        service.updateNotification();
        service.stopSelf();
    }
}
