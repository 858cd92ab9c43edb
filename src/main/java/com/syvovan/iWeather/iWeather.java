/*
 * Main weather screen. A sliding menu holds a left menu with the saved city list, a right menu of
 * links, and a horizontal pager with one WeatherLayout per city, or a single add-city page when
 * there are none. The cities list leads, and refreshPages, removeCity and onActivityResult keep
 * the pager children in the same order, so a page index is also a city index. currentIndex follows
 * the shown page through updateDots. Most menu clicks open an activity or a web page and then
 * close the menu they came from. onPause saves the shown city for the widget and an optional
 * notification, which onResume clears.
 */
package com.syvovan.iWeather;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.analytics.agent.EventAgent;
import com.syvovan.iWeather.adapter.CityListAdapter;
import com.syvovan.iWeather.bean.KeyValuePair;
import com.syvovan.iWeather.util.UpdateChecker;
import com.syvovan.iWeather.util.UpdateListener;
import com.syvovan.iWeather.util.WeatherHelper;

import org.net.http.client.HttpRequester;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

public class iWeather extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PageListener, UpdateListener {

	SlidingMenu slidingMenu;

	/**
	 * Saved cities as code-and-name pairs; key is the city code that WeatherLayout uses and that
	 * intent extras are matched against.
	 */
	ArrayList<KeyValuePair> cities = new ArrayList<KeyValuePair>();

	HorizontalPager pager;

	ListView cityList;

	RelativeLayout dotLayout;
	/**
	 * Index of the shown page and of its city in cities. updateDots sets it as the pager moves,
	 * and it is adjusted when cities are added or removed.
	 */
	int currentIndex = 0;

	/**
	 * The handler receives the 1000200, 2000200 and 3000200 messages sent in this class.
	 */
	Handler handler = new MainHandler(this);

	/**
	 * Chooses the start page from the CountyTown.code extra, falling back to the city that onPause
	 * last saved for the widget. When the code matches no city, currentIndex keeps its previous
	 * value.
	 */
	private void selectCityFromIntent(Intent intent) {
		String code = intent.getStringExtra("CountyTown.code");
		if (code == null) {
			code = WeatherHelper.getWidgetCity(iWeather.this);
		}
		if (code != null) {
			int i = 0;
			int len = cities.size();
			for (i = 0; i < len; i++) {
				if (cities.get(i).key.equals(code)) {
					currentIndex = i;
					break;
				}
			}
			if (currentIndex == -1) {
				currentIndex = 0;
			}
		}
	}

	final void refreshCityList() {
		// A new adapter is built on every call, so the list matches cities after each add or
		// remove.
		CityListAdapter adapter = new CityListAdapter(iWeather.this, cities);
		cityList.setAdapter(adapter);
		cityList.setOnItemClickListener(this);
	}

	final void refreshPages() {
		// Rebuilds every page from cities. Each WeatherLayout is added in list order, which keeps
		// the child index equal to the city index for removeViewAt and the share button.
		pager.removeAllViews();
		if (cities.size() == 0) {
			// The placeholder is the only child, so the index must point at it.
			currentIndex = 0;
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View addLayout = inflater.inflate(R.layout.iweather_add, null);
			addLayout.findViewById(R.id.addBtn).setOnClickListener(this);
			pager.addView(addLayout);
		} else {
			for (KeyValuePair kv : cities) {
				WeatherLayout wl = new WeatherLayout(iWeather.this);
				wl.setCityCode(kv.key);
				pager.addView(wl);
			}
		}
		pager.setPageListener(iWeather.this);
		// Every change to the pages in this class ends with a 1000200 message; here it is delayed
		// by 100 ms.
		handler.sendEmptyMessageDelayed(1000200, 100);
	}

	/**
	 * 创建侧滑菜单、左右菜单和主界面，并加载城市列表。
	 */
	static void initViews(iWeather weather) {
		// Replaces the content view with the sliding menu, then wires up the left menu, the right
		// menu and the main content. All their clicks go to onClick.
		weather.slidingMenu = new SlidingMenu(weather);
		weather.setContentView(weather.slidingMenu, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater) weather
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 左侧菜单
		View leftMenu = inflater.inflate(R.layout.navigation, null);
		weather.cityList = (ListView) leftMenu.findViewById(R.id.citylistView);
		leftMenu.findViewById(R.id.setting).setOnClickListener(weather);
		leftMenu.findViewById(R.id.skins).setOnClickListener(weather);
		leftMenu.findViewById(R.id.vote).setOnClickListener(weather);
		leftMenu.findViewById(R.id.feedback).setOnClickListener(weather);
		leftMenu.findViewById(R.id.donateApp).setOnClickListener(weather);
		leftMenu.findViewById(R.id.jobs).setOnClickListener(weather);
		weather.slidingMenu.setLeftMenu(leftMenu);

		// 右侧菜单
		View rightMenu = inflater.inflate(R.layout.right_menu, null);
		rightMenu.findViewById(R.id.rM_weixin).setOnClickListener(weather);
		rightMenu.findViewById(R.id.rM_syvovan).setOnClickListener(weather);
		rightMenu.findViewById(R.id.rM_update).setOnClickListener(weather);
		rightMenu.findViewById(R.id.rM_feedback).setOnClickListener(weather);
		rightMenu.findViewById(R.id.rM_vote).setOnClickListener(weather);
		rightMenu.findViewById(R.id.rM_donateApp).setOnClickListener(weather);
		rightMenu.findViewById(R.id.rM_thanksApp).setOnClickListener(weather);
		rightMenu.findViewById(R.id.rM_moreApps).setOnClickListener(weather);
		rightMenu.findViewById(R.id.rM_help).setOnClickListener(weather);
		weather.slidingMenu.setRightMenu(rightMenu);

		// 主界面
		View content = inflater.inflate(R.layout.activity_iweather, null);
		weather.pager = (HorizontalPager) content
				.findViewById(R.id.mScrollLayout);
		weather.dotLayout = (RelativeLayout) content
				.findViewById(R.id.dotLayout);
		content.findViewById(R.id.backIcon).setOnClickListener(weather);
		content.findViewById(R.id.backBtn).setOnClickListener(weather);
		content.findViewById(R.id.tvTitle).setOnClickListener(weather);
		content.findViewById(R.id.addCity).setOnClickListener(weather);
		content.findViewById(R.id.shareBtn).setOnClickListener(weather);
		content.findViewById(R.id.moreBtn).setOnClickListener(weather);
		weather.slidingMenu.setContentMenu(content);

		// Density is stored as a setting because TemperatureChartFactory reads it to scale the
		// chart; until it is saved, charts fall back to 1.
		DisplayMetrics metrics = new DisplayMetrics();
		weather.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WeatherHelper.saveValue(weather, "density", metrics.density + "");

		// Cities must be loaded before the list, the start index and the pages are built from
		// them. The start index is chosen before refreshPages runs.
		weather.cities = WeatherHelper.getCityList(weather);
		weather.refreshCityList();
		weather.selectCityFromIntent(weather.getIntent());
		weather.refreshPages();

		// 每天最多自动检查一次版本更新
		long nextUpdateTime = Long.parseLong(WeatherHelper.getSetting(weather,
				"updateTime", "0"));
		// updateTime starts at 0, so the first launch always checks. The next check is then
		// allowed 86400000 ms (24 hours) later, and that time is saved without waiting for this
		// check to finish.
		if (System.currentTimeMillis() > nextUpdateTime) {
			new UpdateChecker(weather, weather).execute();
			long next = System.currentTimeMillis() + 86400000L;
			WeatherHelper.saveValue(weather, "updateTime", next + "");
		}
		EventAgent.updateOnlineConfig(weather);
	}

	@Override
	public final void updateDots(int index) {
		// Called as the pager changes page. It draws one dot per city, or a single dot for the add
		// page when the list is empty, and lights the current one.
		this.currentIndex = index;
		// update the dots
		int size = cities.size() == 0 ? 1 : cities.size();
		dotLayout.removeAllViews();
		LinearLayout inner = new LinearLayout(this);
		RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		innerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		dotLayout.addView(inner, innerParams);
		LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A 5 px left margin separates the dots.
		iparams.setMargins(5, 0, 0, 0);
		for (int i = 0; i < size; i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.gray);
			if (i == currentIndex) {
				iv.setImageResource(R.drawable.light);
			}
			inner.addView(iv, i, iparams);
		}
		// update the left menu enable
		if (!slidingMenu.isLeftMenuOpen()) {
			if (pager.isFirstPage()) {
				slidingMenu.setSlideEnabled(true, false);
			} else if (pager.isLastPage()) {
				slidingMenu.setSlideEnabled(false, true);
			} else {
				slidingMenu.setSlideEnabled(false, false);
			}
		}
	}

	@Override
	public final void onUpdateChecked(String url, String msg,
			boolean shouldDownload, boolean isUserInteract) {
		// A needed download goes to the handler as a 2000200 message carrying url and msg.
		// Otherwise, the up-to-date toast appears only when isUserInteract is set.
		if (shouldDownload) {
			Message m = handler.obtainMessage(2000200);
			Bundle b = new Bundle();
			b.putString("url", url);
			b.putString("msg", msg);
			m.setData(b);
			handler.sendMessage(m);
		} else {
			if (isUserInteract) {
				showToast("当前已经是最新版本！");
			}
		}
	}

	/**
	 * Keeps cities, pager children and the saved list in step. Example: 3 cities with index 2
	 * shown, remove index 2 (or 0), and the index moves to 1. An empty list clamps it to 0.
	 */
	protected final void removeCity(int index) {
		cities.remove(index);
		// The pager view is removed at the same index as the city, since pages mirror cities. When
		// the last city goes, refreshPages puts the add page in instead.
		if (cities.isEmpty()) {
			refreshPages();
		} else {
			pager.removeViewAt(index);
		}
		refreshCityList();
		if (index < currentIndex || currentIndex == cities.size()) {
			currentIndex--;
		}
		currentIndex = currentIndex < 0 ? 0 : currentIndex;
		// The saved list is rewritten on every removal, so the next launch loads the same cities.
		WeatherHelper.saveCityNames(iWeather.this, cities);
		handler.sendEmptyMessage(1000200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1020102 matches the request code used when opening ProvinceListActivity.
		if (1020102 == requestCode && resultCode == RESULT_OK) {
			String code = data.getStringExtra("CountyTown.code");
			String cityName = data.getStringExtra("CountyTown.Name");
			// 检查该城市是否已经被选择过。
			int i = 0;
			int len = cities.size();
			for (i = 0; i < len; i++) {
				if (cities.get(i).key.equals(code)) {
					currentIndex = i;
					// A city that is already listed is not added twice; the pager just jumps to
					// its page.
					pager.setCurrentPage(currentIndex);
					return;
				}
			}
			// 添加城市到城市列表，并保存
			KeyValuePair kv = new KeyValuePair();
			kv.parse(code + ":" + cityName);

			// With no cities, the pager holds only the add placeholder. It must go before the
			// first real page is added, or page and city indexes would be off by one.
			if (cities.size() == 0) {
				pager.removeAllViews();
			}

			cities.add(kv);
			refreshCityList();
			// The new city becomes current as the last page.
			currentIndex = cities.size() - 1;
			WeatherHelper.saveCityNames(iWeather.this, cities);
			WeatherLayout wl = new WeatherLayout(iWeather.this);
			wl.setCityCode(kv.key);
			pager.addView(wl);

			handler.sendEmptyMessage(1000200);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open side menu first; only when both menus are closed does the default
		// back handling run.
		if (slidingMenu.isLeftMenuOpen()) {
			slidingMenu.toggleLeftMenu();
		} else if (slidingMenu.isRightMenuOpen()) {
			slidingMenu.toggleRightMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// Any exception from a click, such as having no app to handle an intent, is saved as a bug
		// report and shown as an unsupported-feature toast.
		try {
			switch (v.getId()) {
			case R.id.backIcon:
			case R.id.backBtn:
			case R.id.tvTitle:
			// These four controls all toggle the left menu.
			case R.id.moreBtn:
				slidingMenu.toggleLeftMenu();
				break;
			case R.id.addCity:
			case R.id.addBtn:
				// onActivityResult checks for this same request code, 1020102.
				startActivityForResult(new Intent(iWeather.this,
						ProvinceListActivity.class), 1020102);
				break;
			case R.id.shareBtn:
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Because the page index equals the city index, this sends the share text of the
				// page on screen.
				WeatherLayout wl = (WeatherLayout) pager
						.getChildAt(this.currentIndex);
				intent.putExtra(Intent.EXTRA_TEXT, wl.getShareText());
				startActivity(Intent.createChooser(intent, "分享天气信息"));
				break;
			case R.id.setting:
				startActivity(new Intent(iWeather.this, SettingsActivity.class));
				slidingMenu.toggleLeftMenu();
				break;
			case R.id.skins:
				Intent skinsIntent = new Intent(iWeather.this, WebActivity.class);
				skinsIntent.putExtra("url",
						"http://site.example/skins.html");
				startActivity(skinsIntent);
				slidingMenu.toggleLeftMenu();
				break;
			case R.id.vote:
				// getPackageInfo throws when the store package is not installed, which sends the
				// flow to the generic market URI in the catch.
				try {
					// 检测是否安装了魅族商店。
					getPackageManager().getPackageInfo("com.meizu.mstore", 0);
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("mstore:"
									+ "http://app.meizu.com/phone/apps/YOUR_MEIZU_APP_ID"));
					startActivity(marketIntent);
				} catch (Exception e) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.syvovan.iWeather"));
					startActivity(marketIntent);
				}
				slidingMenu.toggleLeftMenu();
				break;
			case R.id.feedback:
				startFeedback();
				slidingMenu.toggleLeftMenu();
				break;
			case R.id.donateApp:
				Intent donateIntent = new Intent(iWeather.this, WebActivity.class);
				donateIntent.putExtra("url", "http://pay-page.example/mxp.php");
				startActivity(donateIntent);
				slidingMenu.toggleLeftMenu();
				break;
			case R.id.jobs:
				Intent jobsIntent = new Intent(iWeather.this, WebActivity.class);
				jobsIntent.putExtra("url", "http://site.example/join.html");
				startActivity(jobsIntent);
				slidingMenu.toggleLeftMenu();
				break;
			case R.id.rM_weixin:
				Intent weixinIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://weixin.qq.com/r/YOUR_WEIXIN_ID"));
				startActivity(weixinIntent);
				slidingMenu.toggleRightMenu();
				break;
			case R.id.rM_syvovan:
				Intent siteIntent = new Intent(iWeather.this, WebActivity.class);
				siteIntent.putExtra("url", "http://site.example/");
				startActivity(siteIntent);
				slidingMenu.toggleRightMenu();
				break;
			case R.id.rM_update:
				Toast.makeText(this, "开始检查版本更新", Toast.LENGTH_SHORT).show();
				// Passes true, whereas the daily automatic check in initViews calls execute with
				// no argument.
				new UpdateChecker(this, this).execute(true);
				slidingMenu.toggleRightMenu();
				break;
			case R.id.rM_help:
				Intent helpIntent = new Intent(iWeather.this, WebActivity.class);
				helpIntent.putExtra("url", "http://site.example/help.html");
				startActivity(helpIntent);
				slidingMenu.toggleRightMenu();
				break;
			case R.id.rM_feedback:
				startFeedback();
				slidingMenu.toggleRightMenu();
				break;
			case R.id.rM_moreApps:
				Intent appsIntent = new Intent(iWeather.this, WebActivity.class);
				startActivity(appsIntent);
				slidingMenu.toggleRightMenu();
				break;
			case R.id.rM_vote:
				// Uses the same store check and fallback as the left menu's vote item.
				try {
					// 检测是否安装了魅族商店。
					getPackageManager().getPackageInfo("com.meizu.mstore", 0);
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("mstore:"
									+ "http://app.meizu.com/phone/apps/YOUR_MEIZU_APP_ID"));
					startActivity(marketIntent);
				} catch (Exception e) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.syvovan.iWeather"));
					startActivity(marketIntent);
				}
				slidingMenu.toggleRightMenu();
				break;
			case R.id.rM_donateApp:
				Intent alipayIntent = new Intent(iWeather.this, WebActivity.class);
				alipayIntent.putExtra("url",
						"https://m.alipay.com/personal/payment.htm?reason="
								+ "%E6%8D%90%E5%8A%A9%E5%BD%A9%E8%99%B9%E5%A4%A9%E6%B0%94"
								+ "&amount=2"
								+ "&account=donor@example.com");
				startActivity(alipayIntent);
				slidingMenu.toggleRightMenu();
				break;
			case R.id.rM_thanksApp:
				Intent thanksIntent = new Intent(iWeather.this, WebActivity.class);
				thanksIntent.putExtra("url", "http://a.m.taobao.com/iYOUR_ITEM_ID.htm?#!comment");
				startActivity(thanksIntent);
				slidingMenu.toggleRightMenu();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			WeatherHelper.saveBugReport(iWeather.this, e);
			showToast("抱歉，你的手机不支持此功能");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sliding);
		// A delayed message is only handled after onCreate has returned, so 3000200 arrives once
		// the steps below have run.
		handler.sendEmptyMessageDelayed(3000200, 300);

		// 上报之前保存的错误信息
		try {
			String bugs = PreferenceManager.getDefaultSharedPreferences(
					iWeather.this).getString("bugs", null);
			// A missing or empty value means there is nothing to report.
			if (bugs != null && !"".equals(bugs)) {
				String url = "http://report.example/bugs.php?msg="
						+ bugs
						+ "&rom="
						+ URLEncoder.encode(Build.MODEL + "_"
								+ Build.VERSION.RELEASE);
				System.out.println("url:" + url);
				HttpRequester.getInstance().get(url, new WeatherBaseCallback(iWeather.this));
				// The value is cleared as soon as the request is issued, so the next launch does
				// not send the same report again.
				PreferenceManager.getDefaultSharedPreferences(iWeather.this)
						.edit().putString("bugs", "").commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 解压天气图片
		try {
			// Without mounted external storage, the images go to internal storage, and the
			// existence of day0.png marks that they were already unpacked.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if (!new File(getFilesDir().getAbsolutePath() + File.separator
						+ "day0.png").exists()) {
					WeatherHelper.unzipStream(getAssets().open("weathers.zip"),
							getFilesDir().getAbsolutePath());
				}
			} else {
				// On external storage, the existence of the cache directory is the marker. Images
				// are unpacked only when it is missing, and .nomedia keeps the media scanner from
				// indexing them.
				File f = new File(WeatherHelper.cacheDir);
				if (!f.exists()) {
					f.mkdirs();
					new File(WeatherHelper.cacheDir + File.separator
							+ ".nomedia").createNewFile();
					WeatherHelper.unzipStream(getAssets().open("weathers.zip"),
							WeatherHelper.cacheDir);

					WeatherHelper.deleteRecursively(new File(Environment
							.getExternalStorageDirectory() + File.separator
							+ "colorweather"));
				}
			}
		} catch (Exception e) {
			WeatherHelper.saveBugReport(iWeather.this, e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key opens the right menu, closing the left one first. Returning false stops the
		// system options menu from showing.
		if (slidingMenu.isLeftMenuOpen()) {
			slidingMenu.toggleLeftMenu();
		}
		slidingMenu.toggleRightMenu();
		return false;
	}

	@Override
	protected void onDestroy() {
		pager = null;
		cities = null;
		dotLayout = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Tapping a city asks whether to delete it or jump to it. Both listeners get the tapped
		// position, which is also the city and page index.
		AlertDialog.Builder builder = new AlertDialog.Builder(iWeather.this);
		builder.setMessage("您想要 删除[X]城市，\n还是要 跳转[@]城市？");
		builder.setTitle("提示");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("删除", new CityChooseClickListener(iWeather.this, position));
		builder.setNegativeButton("跳转", new CityChangeClickListener(iWeather.this, position));
		builder.create().show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would keep returning the intent the activity was first
		// started with.
		this.setIntent(intent);
	}

	@Override
	protected void onPause() {
		// The code stays an empty string when there are no cities. If currentIndex equals the list
		// size, the last city is used instead.
		String code = "";
		if (cities.size() != 0) {
			if (currentIndex < cities.size()) {
				code = cities.get(currentIndex).key;
			} else if (currentIndex == cities.size() && currentIndex > 0) {
				code = cities.get(currentIndex - 1).key;
			}
		}
		// selectCityFromIntent falls back to this saved city on the next start. The broadcast
		// sends the WEATHER_INFO_UPDATE action.
		WeatherHelper.saveWidgetCity(iWeather.this, code);
		Intent intent = new Intent(
				"com.syvovan.iWeather.appWidget.WEATHER_INFO_UPDATE");
		sendBroadcast(intent);

		if (Boolean.parseBoolean(WeatherHelper.getSetting(iWeather.this,
				"Settings.notify", "false"))) {
			Notification notification = WeatherHelper.buildNotification(iWeather.this, code);
			// 通过通知管理器来发起通知。
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// onResume cancels this same notification id, 4000201, so it only shows while the
			// activity is not in the foreground.
			nm.notify(4000201, notification);
		}
		EventAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(4000201);
		EventAgent.onResume(this);
		super.onResume();
	}

}
