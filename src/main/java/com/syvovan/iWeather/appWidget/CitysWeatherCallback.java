package com.syvovan.iWeather.appWidget;

import android.appwidget.AppWidgetManager;

import com.syvovan.iWeather.util.WeatherHelper;

import com.analytics.agent.EventAgent;
import org.net.http.client.HttpCallback;

/**
 * Callback for the per-city fetches of CitysWeatherService. Each result, success or failure,
 * increments pendingCount, and the service stops once that count reaches the number of widget ids.
 */
final class CitysWeatherCallback extends HttpCallback {
    final CitysWeatherService service;

    CitysWeatherCallback(CitysWeatherService service1) {
        super();
        service = service1;
    }

    @Override
    public final void onFailure(String s) {
        // This is the failure path. Nothing is cached and no widget is redrawn; the result only
        // counts toward stopping.
        WeatherHelper.logDebug("http", s);
        EventAgent.onEvent(service, "http", s);
        CitysWeatherService citysweatherservice;
        citysweatherservice = service;
        citysweatherservice.pendingCount = 1 + citysweatherservice.pendingCount;
        if (service.pendingCount >= service.appWidgetIds.length)
            service.stopSelf();
    }

    @Override
    public final void onSuccess(String s, String url) {
        CitysWeatherService citysweatherservice;
        AppWidgetManager appwidgetmanager;
        citysweatherservice = service;
        citysweatherservice.pendingCount = 1 + citysweatherservice.pendingCount;
        appwidgetmanager = AppWidgetManager.getInstance(citysweatherservice);
        // The city code is the last path segment of the request url, e.g. ".../city/abc" gives
        // "abc".
        String s2 = url.substring(1 + url.lastIndexOf("/"));
        // An empty body is not cached, but the matching widget is still rebuilt from whatever is
        // stored.
        if (!"".equals(s))
            WeatherHelper.saveTimedValue(citysweatherservice, s2, s);
        // 只更新第一个城市与返回结果对应的小部件
        for (int l : service.appWidgetIds) {
            if (s2.equals(service.getSavedCity(l))) {
                WeatherHelper.logDebug(service.tag, (new StringBuilder(
                                String.valueOf(l))).append(":").append(s2)
                        .toString());
                appwidgetmanager.updateAppWidget(l, service.buildWeatherViews(
                        citysweatherservice, s2));
                break;
            }
        }
        // This runs after the redraw, so the final result still reaches its widget before the
        // service stops.
        if (service.pendingCount >= service.appWidgetIds.length)
            service.stopSelf();

    }
}
