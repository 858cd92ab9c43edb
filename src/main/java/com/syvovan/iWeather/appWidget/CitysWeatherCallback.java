/*
 * Handles the HTTP replies of a CitysWeatherService fetch round. Each reply, success or failure,
 * increments the service's shared pendingCount, and once that count reaches the number of widget
 * ids the service stops itself. A successful reply is cached under the city code taken from the
 * request URL, and a widget whose saved city matches is redrawn.
 */
package com.syvovan.iWeather.appWidget;

import android.appwidget.AppWidgetManager;

import com.syvovan.iWeather.util.WeatherHelper;

import com.analytics.agent.EventAgent;
import org.net.http.client.HttpCallback;

final class CitysWeatherCallback extends HttpCallback {
    final CitysWeatherService service;

    CitysWeatherCallback(CitysWeatherService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onFailure(String reason) {
        WeatherHelper.logDebug("http", reason);
        EventAgent.onEvent(service, "http", reason);
        // Failures are counted too; otherwise a failed request would leave the service running.
        service.pendingCount++;
        if (service.pendingCount >= service.appWidgetIds.length)
            service.stopSelf();
    }

    @Override
    public final void onSuccess(String result, String url) {
        service.pendingCount++;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(service);
        // The city code is whatever follows the last slash of the request URL, so a URL ending in
        // /abc gives abc.
        String cityno = url.substring(1 + url.lastIndexOf("/"));
        if (!"".equals(result))
            WeatherHelper.saveTimedValue(service, cityno, result);
        // 只更新第一个城市与返回结果对应的小部件
        for (int appWidgetId : service.appWidgetIds) {
            if (cityno.equals(service.getSavedCity(appWidgetId))) {
                WeatherHelper.logDebug(service.tag, appWidgetId + ":" + cityno);
                appWidgetManager.updateAppWidget(appWidgetId, service.buildWeatherViews(
                        service, cityno));
                break;
            }
        }
        if (service.pendingCount >= service.appWidgetIds.length)
            service.stopSelf();

    }
}
