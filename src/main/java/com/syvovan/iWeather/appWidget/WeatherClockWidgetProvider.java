/*
 * Draws the clock-and-weather widget and reacts to its broadcasts. On update, weather-change,
 * setting-change or midnight broadcasts, each placed widget is rebuilt separately with the current
 * time, the date with a festival or lunar label, and the cached weather of the widget city. Taps
 * open the app, ask for the next city, or send ACTION_SHOW_CLOCK back here, which launches a clock
 * app. Enabling the widget or a system time or time zone change schedules the midnight and
 * auto-update alarms that feed the redraw path.
 */
package com.syvovan.iWeather.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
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
import java.util.List;

public class WeatherClockWidgetProvider extends AppWidgetProvider {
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
            // Only instances of this provider class are redrawn; if none are placed, the method
            // returns before the database is touched.
            final int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, getClass()));
            if (appWidgetIds == null || appWidgetIds.length == 0)
                return;
            // Views are built per id because the keyguard check below can differ between
            // instances.
            for (int appWidgetId : appWidgetIds) {
                boolean is4X2 = false;
                // Host category options exist only on API 17 and up; older systems always take the
                // non-keyguard path. is4X2 is true only when the host reports the keyguard
                // category.
                if (Build.VERSION.SDK_INT > 16) {
                    Bundle optionBundle = manager.getAppWidgetOptions(appWidgetId);
                    int category = optionBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
                    is4X2 = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
                }
                RemoteViews views = new RemoteViews(context.getPackageName(),  R.layout.widget_weather_clock_4x1);

                // The database must be initialised before the city and its cached weather are
                // read; a null weatherInfo selects the placeholder branch below.
                WeatherHelper.initDatabase(context);
                final String cityCode = WeatherHelper.getWidgetCity(context);
                final WeatherInfo weatherInfo = WeatherHelper.getWeatherInfo(context, cityCode);
                Intent i = new Intent(context, iWeather.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("CountyTown.code", cityCode);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // instance and overwrites its extras, so a tap carries the city code from the
                // latest redraw.
                PendingIntent pi = PendingIntent.getActivity(context, 0 /* no requestCode */, i, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.clickTV, pi); // Register a PendingIntent to be launched from a particular View

                Intent nextCityIntent = new Intent("com.syvovan.iWeather.appWidget.NEXT_CITY");
                PendingIntent nextCityPending = PendingIntent.getBroadcast(context, 0 /* no requestCode */, nextCityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.cityTV, nextCityPending);

                Date dNow = new Date();
                // The 12-hour pattern h:mm has no AM/PM marker, so 9:05 PM shows as 9:05.
                if (DateFormat.is24HourFormat(context)) {
                    views.setTextViewText(R.id.tvTime, (new SimpleDateFormat("HH:mm")).format(dNow));
                } else {
                    views.setTextViewText(R.id.tvTime, (new SimpleDateFormat("h:mm")).format(dNow));
                }

                SimpleDateFormat ft = new SimpleDateFormat("M/dd EE");
                DateInfo dateInfo = new DateInfo(dNow);
                if (dateInfo.hasFestival()) {
                    views.setTextViewText(R.id.tvDay, ft.format(dNow) + " " + dateInfo.festivalName());
                } else {
                    views.setTextViewText(R.id.tvDay, ft.format(dNow) + " " + dateInfo.lunarDate());
                }
                //点击时间时打开时钟应用
                Intent titleIntent = new Intent(context, WeatherClockWidgetProvider.class);
                // The broadcast targets this class explicitly, so the tap returns to onReceive and
                // reaches the ACTION_SHOW_CLOCK branch.
                titleIntent.setAction("com.syvovan.iWeather.appWidget.ACTION_SHOW_CLOCK");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, titleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.tvTime, pendingIntent);

                // Without weather data the widget shows blank fields, a prompt to tap for setup,
                // and the default day0 icon.
                if (weatherInfo == null) {
                    views.setTextViewText(R.id.cityTV, "");
                    views.setTextViewText(R.id.todayTempNow, "");
                    views.setTextViewText(R.id.todayDesc, "");
                    views.setTextViewText(R.id.todayTemp, "点击设置天气");
                    views.setImageViewResource(R.id.todayImg, R.drawable.day0);
                } else {
                    if (Build.VERSION.SDK_INT > 7) {
                        // The stored setting is an index into update_alpha_values; the entry there
                        // is multiplied by 255 and divided by 10 in integer arithmetic, so an
                        // entry of 7 gives 178.
                        int iAlpha = Integer.parseInt(WeatherHelper.getSetting(context, "Settings.Alpha", "0"));
                        iAlpha = Integer.parseInt(context.getResources().getStringArray(R.array.update_alpha_values)[iAlpha]) * 255 / 10;
                        views.setInt(R.id.bgImg, "setAlpha", iAlpha);
                    }

                    views.setTextViewText(R.id.cityTV, weatherInfo.cityName);
                    views.setTextViewText(R.id.todayTempNow, weatherInfo.temperature + "°");
                    views.setTextViewText(R.id.todayTemp, weatherInfo.temperatureRange);

                    String sWeatherDesc = weatherInfo.weatherDesc;
                    // For example, 小雨转中到大雨 (7 characters) becomes 小雨, while 晴转多云 (4 characters) is
                    // kept whole.
                    if (sWeatherDesc.length() > 5 && sWeatherDesc.contains("转")) {// 描述过长时只保留“转”之前的部分
                        sWeatherDesc = sWeatherDesc.substring(0, sWeatherDesc.indexOf("转"));
                    }
                    views.setTextViewText(R.id.todayDesc, sWeatherDesc);

                    // On the keyguard the icon is decoded into a Bitmap from the file path of its
                    // URI and the background is made fully transparent; elsewhere the URI goes to
                    // the view directly.
                    if (is4X2) {
                        Bitmap bitmap = BitmapFactory.decodeFile(WeatherHelper.getWeatherIconUri(context, weatherInfo.iconUrl).getPath());
                        views.setImageViewBitmap(R.id.todayImg, bitmap);
                        views.setInt(R.id.bgImg, "setAlpha", 0);
                    } else {
                        views.setImageViewUri(R.id.todayImg, WeatherHelper.getWeatherIconUri(context, weatherInfo.iconUrl));
                    }
                }
                manager.updateAppWidget(appWidgetId, views);
            }

        } else if ("com.syvovan.iWeather.appWidget.ACTION_SHOW_CLOCK".equals(action)) {
            launchClockApp(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            // Runs when the first instance is placed or the clock or time zone changes, so both
            // alarms are rescheduled from the new time.
            WeatherHelper.scheduleMidnightAlarm(context, "com.syvovan.iWeather.appWidget.ACTION_TIME_CHANGE");
            WeatherHelper.scheduleUpdate(context, "com.syvovan.iWeather.appWidget.WEATHER_AUTO_UPDATE");

        } else if (AppWidgetManager.ACTION_APPWIDGET_PICK.equals(action)) {
            EventAgent.onEvent(context, "widget", logTag);
        }
    }

    /**
     * Scans installed packages in the order PackageManager returns them and stops at the first
     * whose name contains clock, whether or not an activity was started. The first launcher
     * activity in that package is started in a new task, which a receiver context requires. Any
     * exception, including next() on an empty query result, is swallowed, so a failed launch does
     * nothing.
     */
    private static void launchClockApp(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> pkgs = packageManager.getInstalledPackages(0);
            for (int i = 0, size = pkgs.size(); i < size; i++) {
                PackageInfo pkgInfo = pkgs.get(i);
                String packageName = pkgInfo.packageName;
                if (packageName.contains("clock")) {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setPackage(packageName);

                    // 通过查询，获得所有ResolveInfo对象.
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
                    ResolveInfo resolveinfo = resolveInfos.iterator().next();
                    if (resolveinfo != null) {
                        //ResolveInfo 该应用的主Activity
                        String className = resolveinfo.activityInfo.name;
                        intent.setComponent(new ComponentName(packageName, className));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // 可以打开应用了，也就是主Activity,根据包名和类名来打开
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }
}
