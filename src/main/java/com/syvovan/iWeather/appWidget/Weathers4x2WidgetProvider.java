/*
 * Draws the 4x2 clock-and-weather widget. One RemoteViews holding the current time, full date,
 * weekday with a festival or lunar label, today's cached weather with humidity and wind, and up to
 * five forecast slots is pushed to every placed instance. Update, weather-change, setting-change
 * and midnight broadcasts trigger the redraw, and enabling the first instance schedules the
 * midnight and auto-update alarms. Tapping the time sends ACTION_SHOW_CLOCK to
 * WeatherClockWidgetProvider, which launches a clock app.
 */
package com.syvovan.iWeather.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.analytics.agent.EventAgent;
import com.syvovan.iWeather.R;
import com.syvovan.iWeather.util.DateInfo;
import com.syvovan.iWeather.util.WeatherHelper;
import com.syvovan.iWeather.bean.WeatherInfo;
import com.syvovan.iWeather.iWeather;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Weathers4x2WidgetProvider extends AppWidgetProvider {
    private String logTag = getClass().getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        WeatherHelper.logDebug(logTag, action);

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || "com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE".equals(action)
                || "com.syvovan.iWeather.appWidget.SETTING_UPDATE".equals(action)
                || "com.syvovan.iWeather.appWidget.ACTION_TIME_CHANGE".equals(action)
                ) {
            final AppWidgetManager manager = AppWidgetManager.getInstance(context);
            final int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, getClass()));
            // Stops before any database access when no instance of this provider is placed.
            if (appWidgetIds == null || appWidgetIds.length == 0)
                return;
            RemoteViews views = buildViews(context);
            // Every instance receives the same views, so all of them show the same city and time.
            manager.updateAppWidget(appWidgetIds, views);
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            WeatherHelper.scheduleMidnightAlarm(context, "com.syvovan.iWeather.appWidget.ACTION_TIME_CHANGE");
            WeatherHelper.scheduleUpdate(context, "com.syvovan.iWeather.appWidget.WEATHER_AUTO_UPDATE");
        } else if (AppWidgetManager.ACTION_APPWIDGET_PICK.equals(action)) {
            EventAgent.onEvent(context, "widget", logTag);
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_4x2);

        WeatherHelper.initDatabase(context);
        final String cityCode = WeatherHelper.getWidgetCity(context);
        final WeatherInfo weatherInfo = WeatherHelper.getWeatherInfo(context, cityCode);
        Intent intent = new Intent(context, iWeather.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CountyTown.code", cityCode);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extra, so a tap carries the city code from the latest build.
        PendingIntent pi = PendingIntent.getActivity(context, 0 /* no requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.clickTV, pi); // Register a PendingIntent to be launched from a particular View

        Intent nextCityIntent = new Intent("com.syvovan.iWeather.appWidget.NEXT_CITY");
        PendingIntent nextCityPending = PendingIntent.getBroadcast(context, 0 /* no requestCode */, nextCityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.cityTV, nextCityPending);

        Date dNow = new Date();
        SimpleDateFormat ft1 = new SimpleDateFormat("yyyy年M月dd日");
        SimpleDateFormat ftW = new SimpleDateFormat("EEEE");
        // The 12-hour pattern omits AM/PM, so 9:05 PM reads 9:05.
        if (DateFormat.is24HourFormat(context)) {
            views.setTextViewText(R.id.tvTime, (new SimpleDateFormat("HH:mm")).format(dNow));
        } else {
            views.setTextViewText(R.id.tvTime, (new SimpleDateFormat("h:mm")).format(dNow));
        }
        views.setTextViewText(R.id.tvDay, ft1.format(dNow));

        DateInfo dateInfo = new DateInfo(dNow);
        // The weekday is the full name; the festival name follows after one space, the lunar date
        // after three.
        if (dateInfo.hasFestival()) {
            views.setTextViewText(R.id.tvWeek, ftW.format(dNow) + " " + dateInfo.festivalName());
        } else {
            views.setTextViewText(R.id.tvWeek, ftW.format(dNow) + "   " + dateInfo.lunarDate());
        }

        //点击时间时打开时钟应用
        Intent titleIntent = new Intent(context, WeatherClockWidgetProvider.class);
        // The tap is sent to WeatherClockWidgetProvider rather than this class, because only that
        // provider handles ACTION_SHOW_CLOCK and launches the clock app.
        titleIntent.setAction("com.syvovan.iWeather.appWidget.ACTION_SHOW_CLOCK");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, titleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.tvTime, pendingIntent);

        // Without weather data it returns placeholders and the day0 icon; humidity, wind and
        // forecast slots keep their layout defaults, while the time and date set above still show.
        if (weatherInfo == null) {
            views.setTextViewText(R.id.cityTV, "");
            views.setTextViewText(R.id.todayTempNow, "");
            views.setTextViewText(R.id.todayDesc, "");
            views.setTextViewText(R.id.todayTemp, "点击设置天气");
            views.setImageViewResource(R.id.todayImg, R.drawable.day0);
            return views;
        } else {
            if (Build.VERSION.SDK_INT > 7) {
                int iAlpha = Integer.parseInt(WeatherHelper.getSetting(context, "Settings.Alpha", "0"));
                // The setting is an index into update_alpha_values, and the entry found is scaled
                // by 255/10 with integer division, so an entry of 10 gives 255, fully opaque.
                iAlpha = Integer.parseInt(context.getResources().getStringArray(R.array.update_alpha_values)[iAlpha]) * 255 / 10;
                views.setInt(R.id.bgImg, "setAlpha", iAlpha);
            }

            views.setTextViewText(R.id.cityTV, weatherInfo.cityName);

            String sTodayTempNow = weatherInfo.temperature + "°";
            views.setTextViewText(R.id.todayTempNow, sTodayTempNow);

            views.setTextViewText(R.id.todayTemp, weatherInfo.temperatureRange);

            String sWeatherDesc = weatherInfo.weatherDesc;
            // For example, 小雨转中到大雨 (7 characters) becomes 小雨; a description of 5 characters or
            // fewer stays whole even with 转.
            if (sWeatherDesc.length() > 5 && sWeatherDesc.contains("转")) {// 描述过长时只保留“转”之前的部分
                sWeatherDesc = sWeatherDesc.substring(0, sWeatherDesc.indexOf("转"));
            }
            views.setTextViewText(R.id.todayDesc, sWeatherDesc);
            views.setTextViewText(R.id.todayWet, "湿度:" + weatherInfo.humidity);

            views.setTextViewText(R.id.todayWind, weatherInfo.wind);

            views.setImageViewUri(R.id.todayImg, WeatherHelper.getWeatherIconUri(context, weatherInfo.iconUrl));

            // Forecast labels are offsets from the normalized report date and time, not from the
            // device's current day.
            String sToday = WeatherHelper.normalizeDate(weatherInfo.date + " " + weatherInfo.time, weatherInfo.time);
            boolean bUseWeekS = Boolean.parseBoolean(WeatherHelper.getSetting(context, "Settings.showWeek", "true"));

            // Slots 1 to 5 read forecasts entries 1 to 5 and the views tvDayN, imgIconN and
            // tvTempN, looked up by name. The first entry with an empty temperature ends the loop,
            // so that slot and every later one get no text or icon from this build.
            for (int i = 1; i < 6; i++) {
                String packageName = context.getPackageName();
                int tvDayId = context.getResources().getIdentifier("tvDay" + i, "id", packageName);
                int tvIconId = context.getResources().getIdentifier("imgIcon" + i, "id", packageName);
                int tvTempId = context.getResources().getIdentifier("tvTemp" + i, "id", packageName);

                if ("".equals(weatherInfo.forecasts.get(i).temperature)) {
                    break;
                }
                views.setTextViewText(tvTempId, weatherInfo.forecasts.get(i).temperature);

                // Settings.showWeek, true by default, picks the short weekday name; false shows
                // month and two-digit day using the pattern M月dd.
                if (bUseWeekS) {
                    views.setTextViewText(tvDayId, WeatherHelper.formatDateOffset("EE", sToday, i));
                } else {
                    views.setTextViewText(tvDayId, WeatherHelper.formatDateOffset("M月dd", sToday, i));
                }
                views.setImageViewUri(tvIconId, WeatherHelper.getWeatherIconUri(context, weatherInfo.forecasts.get(i).imageUrl));
            }

        }
        return views;

    }

}
