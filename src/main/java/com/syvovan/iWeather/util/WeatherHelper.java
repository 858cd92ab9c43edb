/*
 * Static helpers shared across the app. A key/value table of DBMapBean rows holds settings, the
 * city list, the widget city, timed cache entries and weather records, and most methods here are
 * lookups or upserts by key on that table. Other helpers format update timestamps, pick weather
 * icon files, unpack zip archives into a cache directory on external storage, schedule repeating
 * alarms and build the ongoing weather notification. refreshWidget ties these together: it
 * advances the widget city, broadcasts a widget update and, when enabled, rebuilds the
 * notification from the stored weather record.
 */
package com.syvovan.iWeather.util;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.syvovan.iWeather.R;
import com.syvovan.iWeather.bean.DBMapBean;
import com.syvovan.iWeather.bean.ForecastInfo;
import com.syvovan.iWeather.bean.KeyValuePair;
import com.syvovan.iWeather.bean.WeatherInfo;
import com.syvovan.iWeather.iWeather;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Filter;
import com.orm.androrm.Model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class WeatherHelper {
	/**
	 * Folder on external storage used for icon files and unpacked archives. Its path is resolved
	 * once, when the class loads.
	 */
	public final static String cacheDir = Environment.getExternalStorageDirectory() + File.separator + "cwz";
	/**
	 * Maps a weather code to an icon base name, and several codes share one icon. For example,
	 * codes 7 and 8 both use "day8", and the 32 entries cover codes 0–31.
	 */
	public static String[] dayIconNames = new String[]{
		"day0","day1","day2","day3","day4","day4","day6","day8","day8",
		"day9","day9","day11","day11","day13","day15","day15","day15",
		"day17","day18","day8","day20","day8","day9","day9","day11",
		"day11","day15","day15","day17","day20","day20","day20"
	};

	/**
	 * Reads icons from the external cache folder when storage is mounted, otherwise from
	 * app-private files. A non-numeric code throws NumberFormatException to the caller.
	 */
	public static Uri getWeatherIconUri(Context c, String sIcon) {
		String rootPath;
		
		boolean hasStorage = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(hasStorage)
			rootPath = WeatherHelper.cacheDir;
		else
			rootPath = c.getFilesDir().getAbsolutePath();
			
		int iIcon = Integer.parseInt(sIcon);
		// Codes past the end of the table, such as 40, fall back to index 0x12 (18), whose name is
		// "day18".
		if (iIcon >= dayIconNames.length)
			iIcon = 0x12;
		String fname = rootPath + File.separator + WeatherHelper.dayIconNames[iIcon] + ".png";
		return Uri.fromFile(new File(fname));
	}

	/**
	 * Expects the "yyyy年MM月dd日 HH:mm" form used throughout this class. The time difference is
	 * truncated to whole hours.
	 */
	public static String getStaleDataNote(String updateTime) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
			format.setTimeZone(TimeZone.getDefault());
			Date current = new Date();
			Date old = format.parse(updateTime.trim());
			int hours = (int) ((current.getTime() - old.getTime()) / 1000 / 3600);
			// A gap of 24 hours or more gives the one-day note, and 2 to 23 hours gives the hours
			// note, so 5 hours yields "(5小时前旧数据)". A gap of 0 or 1 hour, or any parse error,
			// returns an empty string.
			if (hours > 23)
				return "(1天前旧数据)";
			
			if (hours > 1)
				return "(" + hours + "小时前旧数据)";
		} catch (Exception e) { }
		
		return "";
	}
	
	/**
	 * Parses updateTime, adds dayOffset days and formats the result with strPattern. When parsing
	 * fails the current time is used instead, so the result is today plus the offset.
	 */
	public static String formatDateOffset(String strPattern, String updateTime, int dayOffset) {
		SimpleDateFormat format = new SimpleDateFormat(strPattern);
		GregorianCalendar c = new GregorianCalendar();
		SimpleDateFormat od = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		od.setTimeZone(TimeZone.getDefault());
		Date oldDate = new Date();
		try {
			oldDate = od.parse(updateTime.trim());
		} catch (Exception e) { }
		
		c.setTime(oldDate);
		if (dayOffset != 0) c.add(GregorianCalendar.DAY_OF_MONTH, dayOffset);
		return format.format(c.getTime());
	}
	
	/**
	 * Keeps only the latest report, since each call overwrites the "bugs" preference with the
	 * URL-encoded stack trace.
	 */
	public static void saveBugReport(Context ctx, Exception ex) {
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		String bugStr = writer.toString();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("bugs", 
			URLEncoder.encode(bugStr)).commit();
	}

	public static void showUpgradeDialog(final Context ctx, String msg, final String strUrl) {
		// The message marks line breaks with <br> tags, which are turned into newlines for the
		// plain-text dialog.
		String message = msg.replaceAll("<br>", "\n");
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("升级提醒")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setCancelable(true)
		.setMessage(message);
		// One listener serves both buttons and acts according to which button was pressed.
		UpdateDialogListener update = new UpdateDialogListener(ctx, strUrl);
		builder.setPositiveButton("立即更新", update);
		builder.setNegativeButton("推迟3天", update);
		builder.create();
		builder.show();
	}

	public static void saveCityNames(Context c, ArrayList<KeyValuePair> citys) {
		StringBuilder sb = new StringBuilder();
		String concat = "";
		for (KeyValuePair city : citys) {
			// Each city is written as "key:value" and entries are joined by commas, the form
			// getCityList splits back, so keys and values must not contain commas.
			sb.append(concat).append(city.key+":"+city.value);
			concat = ",";
		}
		Filter filter = new Filter();
		filter.is("key", "citys_names");
		List<DBMapBean> rs = DBMapBean.objects(c).all().filter(filter).toList();
		DBMapBean bean = new DBMapBean();
		// Upsert: the existing "citys_names" row is reused when present, otherwise a new row is
		// created with that key.
		if (rs.size() != 0)
			bean = rs.get(0);
		else
			bean.key.set("citys_names");
		bean.value.set(sb.toString());
		bean.save(c);
	}

	public static void deleteRecursively(File fileOrDirectory) {
		// Children are deleted first because a directory can only be removed once it is empty.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles())
				deleteRecursively(child);
		}
		fileOrDirectory.delete();
	}

	public static void unzipStream(InputStream is, String strTargetDir) {
		try {
			File folder = new File(strTargetDir);
			if (!folder.exists())
				folder.mkdirs();
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) { // loop on entries
				String zipName = entry.getName();
				if (entry.isDirectory()) {
					// Directory entry names end in "/", which is dropped before the path is built.
					zipName = zipName.substring(0, zipName.length() - 1);
					File folder2 = new File(strTargetDir + File.separator + zipName);
					// Entries whose canonical path falls outside the target folder, such as
					// "../x", are skipped rather than created.
					if (!isInsideDir(folder, folder2))
						continue;
					folder2.mkdirs();
					continue;
				}
				int BUFFER = 4096;
				byte data[] = new byte[BUFFER];
				File fmd = new File(strTargetDir + File.separator + zipName);
				if (!isInsideDir(folder, fmd))
					continue;
				FileOutputStream fos = new FileOutputStream(fmd);
				BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
				int count;
				// Copies in 4096-byte chunks. The ZipInputStream returns -1 at the end of the
				// current entry, not at the end of the archive.
				while ((count = zis.read(data, 0, BUFFER)) != -1)
					dest.write(data, 0, count);
				dest.flush();
				dest.close();
			}
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The separator
	 * is appended to the base so that "/x/cwz2/a" does not count as inside "/x/cwz".
	 */
	private static boolean isInsideDir(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	public static void logDebug(String loc, String v) {
		String tag = "colorweather";
		System.out.println(tag + ":" + loc + ":" + v);
	}

	public static boolean hasNetwork(Context ctx) {
		return isNetworkAvailable(ctx);
	}
	
	/**
	 * An empty key is ignored, leaving the stored widget city unchanged.
	 */
	public static void saveWidgetCity(Context c, String cityKey) {
		if (!"".equals(cityKey)) {
			Filter filter = new Filter();
			filter.is("key", "widget_city");
			List<DBMapBean> rs = DBMapBean.objects(c).all().filter(filter).toList();
			DBMapBean bean = new DBMapBean();
			if (rs.size() > 0)
				bean = rs.get(0);
			else
				bean.key.set("widget_city");
			bean.value.set(cityKey);
			bean.save(c);
		}
	}
	/**
	 * Upserts the value together with the current time in milliseconds, which getCachedValue later
	 * checks for freshness.
	 */
	public static void saveTimedValue(Context c, String key, String value) {
		Filter filter = new Filter();
		filter.is("key", key);
		List<DBMapBean> rs = DBMapBean.objects(c).all().filter(filter).toList();
		DBMapBean bean = new DBMapBean();
		if (rs.size() != 0)
			bean = rs.get(0);
		else 
			bean.key.set(key);
		bean.value.set(value);
		bean.timeStamp.set(System.currentTimeMillis()+"");
		bean.save(c);
	}
	/**
	 * A failure to open the source file is swallowed. unzipStream closes the stream once
	 * extraction completes.
	 */
	public static void unzipFile(String strSource, String strTargetDir) {
		try {
			FileInputStream fis = new FileInputStream(strSource);
			unzipStream(fis, strTargetDir);
		} catch (Exception e) { }
	}

	/**
	 * True only when an active network exists and reports itself as connected.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * A missing row makes rs.get(0) throw, so the default is returned; any other failure also
	 * returns the default.
	 */
	public static String getSetting(Context c, String sKey, String sDefault) {
		try {
			Filter filter = new Filter();
			filter.is("key", sKey);
			List<DBMapBean> rs = DBMapBean.objects(c.getApplicationContext()).all().filter(filter).toList();
			return rs.get(0).value.toString();
		} catch (Exception e) {
			return sDefault;
		}
	}

	// an update made before 8 o'clock on an earlier day is moved forward by one day
	public static String normalizeDate(String strDate, String strTime) {
		try {
			// The hour is the part of strTime before the first colon, so "07:30" gives 7.
			String hour = strTime.split(":")[0];
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
			format.setTimeZone(TimeZone.getDefault());

			Date update = format.parse(strDate.trim());

			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			int today = c.get(Calendar.DAY_OF_YEAR);
			c.setTime(update);
			int updateDay = c.get(Calendar.DAY_OF_YEAR);
			// Compares day of year only. An update at 07:30 on an earlier day is moved one day
			// forward by formatDateOffset, while an hour of 8 or later, or an update from today,
			// leaves strDate as given.
			if (Integer.parseInt(hour) < 8 && updateDay < today)
				strDate = WeatherHelper.formatDateOffset("yyyy年MM月dd日 HH:mm", strDate.trim(), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On a parse error the input is returned unchanged.
		return strDate;
	}

	/**
	 * Returns an empty list when no city list is stored. Blank entries between commas are skipped.
	 */
	public static ArrayList<KeyValuePair> getCityList(Context c) {
		ArrayList<KeyValuePair> list = new ArrayList<KeyValuePair>();
		try {
			Filter filter = new Filter();
			filter.is("key", "citys_names");
			List<DBMapBean> rs = DBMapBean.objects(c).all().filter(filter).toList();
			String strList = rs.get(0).value.toString();
			String[] arrayCitys = strList.split(",");
			for (String strCity : arrayCitys) {
				if ("".equals(strCity.trim()))
					continue;
				KeyValuePair ci = new KeyValuePair();
				
				ci.parse(strCity);
				list.add(ci);
			}
		} catch (Exception e) { }
		
		return list;
	}

	public static void scheduleUpdate(Context c, String action) {
		// The stored setting is an index into the frequency array and defaults to 1.
		int iUpdateIndex = Integer.parseInt(WeatherHelper.getSetting(c, "Settings.update", "1"));
		int duration = Integer.parseInt(c.getResources().getStringArray(R.array.update_freq_values)[iUpdateIndex]);
		long iInterval;
		// A duration of 0 means every 30 minutes, and 1–4 means that many hours, so 3 gives
		// 10,800,000 ms. Any value of 5 or more is capped at 12 hours.
		if (duration == 0) {
			iInterval = 1000 * 60 * 30L;
		}
		else if (duration < 5)
			iInterval = 1000 * 60 * 60 * duration;
		else
			iInterval = 1000 * 60 * 60 * 12;

		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction(action);
		// Cancelling the matching PendingIntent first makes a repeated call replace the alarm
		// instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(c, 0, intent, 0);
		am.cancel(pi);
		// Elapsed-realtime alarms count from boot and do not wake the device. The first alarm
		// fires one interval from now.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + iInterval, iInterval, pi);
	}

	public static String getWidgetCity(Context ctx) {
		String chosen = null;
		try {
			Filter filter = new Filter();
			filter.is("key", "widget_city");
			List<DBMapBean> rs = DBMapBean.objects(ctx).all().filter(filter).toList();
			chosen = rs.get(0).value.toString();
		} catch (Exception e) { 
			logDebug("getWidgetCity", ctx.getPackageName());
			e.printStackTrace();
		}
		return chosen;
	}

	public static void scheduleMidnightAlarm(Context ctx, String intentAction) {
		// Sets the calendar to today's midnight, which has already passed, so the alarm fires
		// right away and then every 60 seconds, waking the device.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Intent i = new Intent(intentAction);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, 0);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 60 * 1000, pi);
	}
	/**
	 * The same upsert as the other save methods, for any key, with every error swallowed.
	 */
	public static void saveValue(Context c, String strKey, String strValue) {
		try {
			Filter filter = new Filter();
			filter.is("key", strKey);
			List<DBMapBean> rs = DBMapBean.objects(c).all().filter(filter).toList();
			DBMapBean bean = new DBMapBean();
			if (rs.size() != 0)
				bean = rs.get(0);
			else
				bean.key.set(strKey);
			bean.value.set(strValue);
			bean.save(c);
		} catch (Exception e) {
		}
	}
	/**
	 * Builds an ongoing, non-clearable notification from the stored weather record for cityKey. If
	 * reading or filling fails partway, the views keep whatever was already set, and the app icon
	 * with level 20 is used.
	 */
	public static Notification buildNotification(Context c, String cityKey) {
		RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.notification_iweathers);
		int cIcon = R.drawable.icon;
		int iconLevel = 20;
		try {
			WeatherInfo info = WeatherHelper.getWeatherInfo(c, cityKey);
			views.setTextViewText(R.id.cityTV, info.cityName);
			views.setTextViewText(R.id.todayTempNow, info.temperature
					+ "°");
			String strDes = info.weatherDesc;
			// Descriptions longer than five characters are cut before "转", keeping only the first
			// part.
			if (strDes.length() > 5 && strDes.contains("转"))
				strDes = strDes.substring(0, strDes.indexOf("转"));
			views.setTextViewText(R.id.tvTemp, info.temperatureRange);
			views.setTextViewText(R.id.tvDes, strDes);
			views.setImageViewBitmap(R.id.todayImg,
					BitmapFactory.decodeFile(WeatherHelper.getWeatherIconUri(c, info.iconUrl).getPath()));
			String updateTime = info.date + " " + info.time;
			updateTime = WeatherHelper.normalizeDate(updateTime, info.time);
			boolean showWeek = Boolean.parseBoolean(WeatherHelper.getSetting(c, "Settings.showWeek", "true"));
			// fill in the forecast for the following days
			for (int i = 1; i < 5; i++) {
				// View ids are looked up by name, so i = 2 resolves tvDay2, imgIcon2 and tvTemp2
				// in the package's resources.
				int id_day = c.getResources().getIdentifier("tvDay" + i, "id", c.getPackageName());
				int id_icon = c.getResources()
						.getIdentifier("imgIcon" + i, "id", c.getPackageName());
				int id_temp = c.getResources().getIdentifier("tvTemp" + i, "id", c.getPackageName());
				ForecastInfo day = info.forecasts.get(i);
				if ("".equals(day.temperature))
					break;
				views.setTextViewText(id_temp, day.temperature);
				if (showWeek)
					views.setTextViewText(id_day, WeatherHelper.formatDateOffset("EE", updateTime, i));
				else
					views.setTextViewText(id_day, WeatherHelper.formatDateOffset("M月dd", updateTime, i));
				Bitmap icon = BitmapFactory.decodeFile(WeatherHelper.getWeatherIconUri(c, day.imageUrl).getPath());
				// Forecast icons are scaled to 60×60 pixels before being set on the remote views.
				icon = Bitmap.createScaledBitmap(icon, 60, 60, false);
				views.setImageViewBitmap(id_icon, icon);
			}

			// Uses the same index rule as getWeatherIconUri, but resolves the name to a drawable
			// resource. A name with no drawable gives id 0, which falls back to day0.
			int iIcon = Integer.parseInt(info.iconUrl);
			if (iIcon >= WeatherHelper.dayIconNames.length)
				iIcon = 0x12;
			String imgName = WeatherHelper.dayIconNames[iIcon];
			cIcon = c.getResources().getIdentifier(imgName, "drawable", c.getPackageName());
			if (cIcon == 0) {
				cIcon = R.drawable.day0;
			}
			// The current temperature becomes the icon level. A non-integer temperature throws
			// here and leaves the level at 20.
			iconLevel = Integer.parseInt(info.temperature);
		} catch (Exception ex) {
		}

		Intent intent = new Intent(c, iWeather.class);

		// when the user clicks on the notification, iWeather is brought to the
		// foreground
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("CountyTown.code", cityKey);

		Notification notification = new Notification();
		notification.contentView = views;
		notification.when = 0;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Shows either the icon for the current weather code, or the notify icon with its level
		// set from the temperature.
		boolean showNotifyIcon = Boolean.parseBoolean(WeatherHelper.getSetting(c, "Settings.notifyIcon", "true"));
		if (showNotifyIcon)
			notification.icon = cIcon;
		else {
			notification.icon = R.drawable.icon_notify;
			notification.iconLevel = iconLevel;
		}

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// latest city key is the one delivered.
		notification.contentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return notification;
	}
	/**
	 * Registers DBMapBean as the only model. The database name is set before the adapter instance
	 * is fetched.
	 */
	public static void initDatabase(Context c) {
		List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		models.add(DBMapBean.class);
		DatabaseAdapter.setDatabaseName("colorweather.db");
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(c);
		adapter.setModels(models);
	}
	/**
	 * Prefers the GPS fix and falls back to the network provider. Returns null when neither has a
	 * fix.
	 */
	public static Location getLastKnownLocation(Context c) {
		LocationManager mLocationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		Location bestLocation = null;
		bestLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (bestLocation == null)
			bestLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return bestLocation;
	}

	/**
	 * Returns null when no record exists for the key or parsing fails, and logs the city key.
	 */
	public static WeatherInfo getWeatherInfo(Context c, String cityKey) {
		WeatherInfo info = null;
		try {
			Filter filter = new Filter();
			filter.is("key", cityKey);
			List<DBMapBean> rs = DBMapBean.objects(c.getApplicationContext()).all().filter(filter).toList();
			String strValue = rs.get(0).value.toString();
			info = new WeatherInfo();
			info.parse(strValue);
		} catch (Exception e) {
			e.printStackTrace();
			logDebug("getWeatherInfo", "city=" + cityKey + ",pname=" + c.getPackageName());
			info = null;
		}
		return info;
	}

	public static int getAppVersionCode(Context c) {
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (Exception e) {
			WeatherHelper.saveBugReport(c, e);
		}
		// Returns 0 when the package info could not be read.
		return 0;
	}

	public static String getAppVersionName(Context c) {
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			return pInfo.versionName;
		} catch (Exception e) {
			WeatherHelper.saveBugReport(c, e);
		}
		// Fallback name returned when the package info cannot be read.
		return "2.4.0801";
	}

	/**
	 * Moves the widget on to the next stored city and refreshes the widget and notification. Any
	 * error, including a missing widget city, is silently ignored.
	 */
	public static void refreshWidget(Context ctx) {
		try {
			String current = getWidgetCity(ctx);
			ArrayList<KeyValuePair> citys = WeatherHelper.getCityList(ctx);
			int indexCur = 0;
			// count ends one past the current city's index. If the current city is at index 1 of
			// 3, count is 2 and the next city is index 2. At the last index, or when the current
			// city is not in the list, indexCur stays 0 and the rotation wraps to the first city.
			int count = 1;
			for (KeyValuePair city : citys) {
				if (current.equals(city.key)) {
					break;
				}
				count++;
			}
			if (count < citys.size())
				indexCur = count;
			String nextCity = citys.get(indexCur).key;
			WeatherHelper.saveWidgetCity(ctx, nextCity);
			Intent i = new Intent(
					"com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE");
			// The new city is saved before this broadcast is sent.
			ctx.sendBroadcast(i);
			boolean showNotify = Boolean.parseBoolean(WeatherHelper.getSetting(ctx, "Settings.notify", "false"));
			
			if (showNotify) {
				Notification notify = buildNotification(ctx, nextCity);
				NotificationManager mManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id makes each call replace the previous notification instead of adding
				// another.
				mManager.notify(4000201, notify);
			}
		} catch (Exception e) {
		}
	}

	// cached values are valid for 40 minutes
	public static String getCachedValue(Context c, String key) {
		try {
			Filter filter = new Filter();
			filter.is("key", key);
			List<DBMapBean> rs = DBMapBean.objects(c.getApplicationContext()).all().filter(filter).toList();
			DBMapBean bean = rs.get(0);
			// The limit is computed in int: 4 × 3600 × 1000 = 14,400,000, divided by 6 gives
			// 2,400,000 ms. A stale value, a missing row or an unparsable timestamp all fall
			// through to null.
			if (System.currentTimeMillis() - Long.parseLong(bean.timeStamp.toString()) < 4 * 3600 * 1000 / 6)
				return bean.value.toString();
		} catch (Exception e) {
		}
		return null;
	}
}
