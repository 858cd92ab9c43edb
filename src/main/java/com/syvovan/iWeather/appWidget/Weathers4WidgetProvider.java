/*
 * Draws the four-day weather widget: one RemoteViews, built from the cached weather of the widget
 * city, is pushed to every placed instance. Update, weather-change and setting-change broadcasts
 * trigger the redraw, and enabling the first instance schedules the auto-update alarm. The view
 * shows today's city, current temperature, range, short description and icon, plus three forecast
 * slots whose labels are offsets from the report date.
 */
package com.syvovan.iWeather.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.analytics.agent.EventAgent;
import com.syvovan.iWeather.R;
import com.syvovan.iWeather.util.WeatherHelper;
import com.syvovan.iWeather.bean.WeatherInfo;
import com.syvovan.iWeather.iWeather;

public class Weathers4WidgetProvider extends AppWidgetProvider {
    private String logTag = getClass().getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        WeatherHelper.logDebug(logTag, action);

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || "com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE".equals(action)
                || "com.syvovan.iWeather.appWidget.SETTING_UPDATE".equals(action)
                ) {
            final AppWidgetManager manager = AppWidgetManager.getInstance(context);
            final int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, getClass()));
            // Returns before touching the database when no instance of this provider is placed.
            if (appWidgetIds == null || appWidgetIds.length == 0)
                return;
            RemoteViews views = buildViews(context);
            // A single shared view tree goes to all ids, so every instance shows the same city.
            manager.updateAppWidget(appWidgetIds, views);
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            WeatherHelper.scheduleUpdate(context, "com.syvovan.iWeather.appWidget.WEATHER_AUTO_UPDATE");
        } else if (AppWidgetManager.ACTION_APPWIDGET_PICK.equals(action)) {
            EventAgent.onEvent(context, "widget", logTag);
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_more_4x1);

        WeatherHelper.initDatabase(context);
        final String cityCode = WeatherHelper.getWidgetCity(context);
        final WeatherInfo weatherInfo = WeatherHelper.getWeatherInfo(context, cityCode);
        Intent intent = new Intent(context, iWeather.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CountyTown.code", cityCode);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extra is
        // overwritten on each build, so a tap carries the latest city code.
        PendingIntent pi = PendingIntent.getActivity(context, 0 /* no requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.clickTV, pi); // Register a PendingIntent to be launched from a particular View

        Intent nextCityIntent = new Intent("com.syvovan.iWeather.appWidget.NEXT_CITY");
        PendingIntent nextCityPending = PendingIntent.getBroadcast(context, 0 /* no requestCode */, nextCityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.cityTV, nextCityPending);

        // With no weather data, it returns early with placeholders and the day0 icon, and the
        // forecast slots keep their layout defaults.
        if (weatherInfo == null) {
            views.setTextViewText(R.id.cityTV, "");
            views.setTextViewText(R.id.todayTempNow, "");
            views.setTextViewText(R.id.tvDes, "");
            views.setTextViewText(R.id.tvTemp, "点击设置天气");
            views.setImageViewResource(R.id.todayImg, R.drawable.day0);
            return views;
        } else {
            if (Build.VERSION.SDK_INT > 7) {
                // The stored setting indexes update_alpha_values, and the entry is scaled by
                // 255/10 in integer arithmetic, so an entry of 3 gives 76.
                int iAlpha = Integer.parseInt(WeatherHelper.getSetting(context, "Settings.Alpha", "0"));
                iAlpha = Integer.parseInt(context.getResources().getStringArray(R.array.update_alpha_values)[iAlpha]) * 255 / 10;
                views.setInt(R.id.bgImg, "setAlpha", iAlpha);
            }

            views.setTextViewText(R.id.cityTV, weatherInfo.cityName);

            String sTodayTempNow = weatherInfo.temperature + "°";
            views.setTextViewText(R.id.todayTempNow, sTodayTempNow);

            String sWeatherDesc = weatherInfo.weatherDesc;
            // For example, 多云转晴 (4 characters) is kept, while 小雨转中到大雨 (7 characters) becomes 小雨.
            if (sWeatherDesc.length() > 5 && sWeatherDesc.contains("转")) {// 描述过长时只保留“转”之前的部分
                sWeatherDesc = sWeatherDesc.substring(0, sWeatherDesc.indexOf("转"));
            }

            String sTemperatureRange = weatherInfo.temperatureRange;

            views.setTextViewText(R.id.tvTemp, sTemperatureRange);
            views.setTextViewText(R.id.tvDes, sWeatherDesc);
            views.setImageViewUri(R.id.todayImg, WeatherHelper.getWeatherIconUri(context, weatherInfo.iconUrl));

            // Forecast day labels are computed from the normalized report date and time, not from
            // the device clock.
            String sToday = WeatherHelper.normalizeDate(weatherInfo.date + " " + weatherInfo.time, weatherInfo.time);
            boolean bUseWeekS = Boolean.parseBoolean(WeatherHelper.getSetting(context, "Settings.showWeek", "true"));

            // Slots 1 to 3 map to views such as tvDay1, imgIcon1 and tvTemp1, looked up by name at
            // runtime, and read forecasts entries 1 to 3, so forecasts needs at least four
            // entries.
            for (int i = 1; i < 4; i++) {
                String packageName = context.getPackageName();
                int tvDayId = context.getResources().getIdentifier("tvDay" + i, "id", packageName);
                int tvIconId = context.getResources().getIdentifier("imgIcon" + i, "id", packageName);
                int tvTempId = context.getResources().getIdentifier("tvTemp" + i, "id", packageName);

                // Settings.showWeek defaults to true, giving a short weekday name; false gives
                // month and two-digit day in the M月dd pattern.
                if (bUseWeekS) {
                    views.setTextViewText(tvDayId, WeatherHelper.formatDateOffset("EE", sToday, i));
                } else {
                    views.setTextViewText(tvDayId, WeatherHelper.formatDateOffset("M月dd", sToday, i));
                }
                views.setTextViewText(tvTempId, weatherInfo.forecasts.get(i).temperature);
                views.setImageViewUri(tvIconId, WeatherHelper.getWeatherIconUri(context, weatherInfo.forecasts.get(i).imageUrl));
            }

        }
        return views;

    }

}
