/*
 * Finishes a WeatherService fetch. A non-empty reply is cached under the service's cityCode. On
 * success or failure, the widgets are told to redraw via WEATHER_INFO_UPDATE, the notification is
 * refreshed and the service stops. A failure is logged and reported as an analytics event and
 * nothing is cached.
 */
package com.syvovan.iWeather.appWidget;

import android.content.Intent;

import com.syvovan.iWeather.util.WeatherHelper;

import com.analytics.agent.EventAgent;
import org.net.http.client.HttpCallback;

final class WeatherServiceCallback extends HttpCallback {
    final WeatherService service;

    WeatherServiceCallback(WeatherService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onFailure(String reason) {
        WeatherHelper.logDebug("http", "onFailure " + reason);
        EventAgent.onEvent(service, "http", reason);
        service.sendBroadcast(new Intent("com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE"));
        service.updateNotification();
        service.stopSelf();
    }

    @Override
    public final void onSuccess(String result, String url) {
        if (!"".equals(result)) {
            WeatherHelper.saveTimedValue(service, service.cityCode, result);
        }

        service.sendBroadcast(new Intent("com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE"));
        service.updateNotification();
        service.stopSelf();
    }
}
