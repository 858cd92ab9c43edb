/*
 * Settings screen that loads stored preferences into SettingItemView rows, lets the user change
 * them, and writes each change back through WeatherHelper. onCreate reads the stored strings,
 * parses them into fields and paints each row; onClick routes every tap by view id to toggle a
 * flag, open a choice dialog, launch a page or store, or start an update check. UpdateChecker
 * reports back through onUpdateChecked. A newer version becomes a message for resultHandler, and
 * an up-to-date result becomes a toast.
 */
package com.syvovan.iWeather;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.syvovan.iWeather.util.UpdateChecker;
import com.syvovan.iWeather.util.UpdateListener;
import com.syvovan.iWeather.util.WeatherHelper;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, UpdateListener {
	/**
	 * The rows are looked up in onCreate, so any handler that touches them relies on onCreate
	 * having run first.
	 */
	SettingItemView updateFreqItem, alphaItem, showWeekItem, notifyShowItem, notifyIconItem,versionItem;
	AlertDialog dialog;
	/**
	 * These mirror the stored booleans so a tap can flip them without rereading storage; each flip
	 * is saved at once.
	 */
	private boolean showWeek,notifyShow,notifyIcon;
	private final int MSG_UPDATE_RESULT = 10000;
	/**
	 * These are indexes into the option string arrays. Their defaults match the fallbacks "1" and
	 * "0" that onCreate passes to getSetting.
	 */
	int updateFreqIndex = 1, alphaIndex = 0;
	/**
	 * Changes only the row's summary text, not alphaIndex or the stored value. The position must
	 * lie inside the option array, or the lookup throws ArrayIndexOutOfBoundsException.
	 */
	final void applyAlpha(int position) {
		String[] options = getResources().getStringArray(
				R.array.update_alpha_options);
		alphaItem.setSummary(options[position]);
	}

	/**
	 * Works the same way as applyAlpha, using the update-frequency option array.
	 */
	protected final void applyUpdateFreq(int position) {
		String[] options = getResources().getStringArray(
				R.array.update_freq_options);
		updateFreqItem.setSummary(options[position]);
	}

	/**
	 * Built during field initialisation with this activity; onUpdateChecked is its only sender in
	 * this class.
	 */
	private Handler resultHandler = new ResultHandler(this);
	@Override
	public final void onUpdateChecked(String url, String msg,
			boolean hasNew, boolean manual) {
		// hasNew is true only when a newer version is offered; otherwise the "already latest"
		// toast is shown.
		if (hasNew) {
			// The receiver must read the strings under the same Bundle keys, "url" and "msg".
			Message message = new Message();
			message.what = MSG_UPDATE_RESULT;
			Bundle bundle = new Bundle();
			// MSG_UPDATE_RESULT tags the message for resultHandler.
			bundle.putString("url", url);
			bundle.putString("msg", msg);
			message.setData(bundle);
			resultHandler.sendMessage(message);

		} else {
			Toast.makeText(SettingsActivity.this, "当前已经是最新版本！",
					Toast.LENGTH_SHORT).show();
		}

	}
	 @Override
	 public void onClick(View v) {
		 Intent intent;
		 // The back icon, back button and title ids fall through to the same finish() call.
		 switch (v.getId()) {
			case R.id.backIcon:
			case R.id.backBtn:
			case R.id.tvTitle:
				finish();
				break;
			case R.id.setting_version:
	              // The checker gets this activity as both context and listener, so its result
	              // comes back later through onUpdateChecked.
	              UpdateChecker updateChecker = new UpdateChecker(SettingsActivity.this,this);
	              updateChecker.execute(true);            
				break;
			case R.id.setting_buy:
		        intent = new Intent(SettingsActivity.this, WebActivity.class);
		        intent.putExtra("url", "https://m.alipay.com/personal/payment.htm?reason=%E6%8D%90%E5%8A%A9%E5%BD%A9%E8%99%B9%E5%A4%A9%E6%B0%94&account=donate@payee.example");           
		        startActivity(intent);
				break;
			case R.id.setting_help:
		        intent= new Intent(SettingsActivity.this,WebActivity.class);
		        intent.putExtra("url", "http://app-help.example/help.html");
		        startActivity(intent);
			    break;
			case R.id.setting_update_freq:
				// The dialog preselects the index read in onCreate. What a selection does is up to
				// UpdateSelectListener; this method does not itself change updateFreqIndex or the
				// summary.
				int selectedIndex =updateFreqIndex;
				dialog = new AlertDialog.Builder(this).setTitle("更新频率")
						.setSingleChoiceItems(R.array.update_freq_options,
								selectedIndex, new UpdateSelectListener(this))
						.setPositiveButton("确定", new IgnoreClickListener(this))
						.setNegativeButton("取消", new IgnoreClickListener(this)).create();
				dialog.show();
				break;
			case R.id.setting_widget_bg_alpha:
				selectedIndex = alphaIndex;
				dialog = new AlertDialog.Builder(this).setTitle("插件背景透明度")
						.setSingleChoiceItems(R.array.update_alpha_options,
								selectedIndex, new AlphaSelectListener(this))
						.setPositiveButton("确定", new IgnoreClickListener(this))
						.setNegativeButton("取消", new IgnoreClickListener(this)).create();
				dialog.show();
				break;
			case R.id.setting_show_week:
				// Each toggle flips its field, stores it as the string "true" or "false" (the form
				// onCreate reads back with Boolean.parseBoolean), then repaints the row. The two
				// notification toggles below follow the same pattern.
				showWeek = !showWeek;
				WeatherHelper.saveValue(this, "Settings.showWeek", showWeek?"true":"false");
				showWeekItem.setChecked(showWeek);
				showWeekItem.setSummary(showWeek ? "显示：周五":"显示：8月19");
				break;
			case R.id.setting_notify_show:
				notifyShow = !notifyShow;
				WeatherHelper.saveValue(this, "Settings.notify", notifyShow?"true":"false");		
				notifyShowItem.setChecked(notifyShow);
				notifyShowItem.setSummary(notifyShow ? "在通知栏显示天气信息":"不显示通知栏");
				break;
			case R.id.setting_notify_icon:
				notifyIcon = !notifyIcon;
				WeatherHelper.saveValue(this, "Settings.notifyIcon", notifyIcon?"true":"false");		
				notifyIconItem.setChecked(notifyIcon);
				notifyIconItem.setSummary(notifyIcon ? "显示：天气图标" : "显示：温度值");
				break;
			case R.id.setting_vote:		
				try{
					getPackageManager().getPackageInfo("com.meizu.mstore", 0);		        
		            intent = new Intent(Intent.ACTION_VIEW,
		    				Uri.parse("mstore:http://app.meizu.com/phone/apps/APP_ID_PLACEHOLDER"));
		            startActivity(intent); 
		        }   
		        catch(Exception e)
		        {   
		        	intent = new Intent(Intent.ACTION_VIEW,
		                    Uri.parse("market://details?id=com.syvovan.iWeather"));		                      
		        	startActivity(intent);
		        } 			
				break;
			case R.id.setting_weixin:
				intent = new Intent(Intent.ACTION_VIEW,
		                Uri.parse("http://weixin.qq.com/r/WEIXIN_ACCOUNT_PLACEHOLDER"));      
								 		
				startActivity(intent);
				break;				
		}

	}

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_setting);
		 // Integer.parseInt throws NumberFormatException if a stored value is not numeric.
		 // Boolean.parseBoolean instead yields false for anything other than "true", ignoring
		 // case.
		 updateFreqIndex = Integer.parseInt(WeatherHelper.getSetting(this, "Settings.update", "1"));
		 alphaIndex = Integer.parseInt(WeatherHelper.getSetting(this,	"Settings.Alpha", "0"));
		 showWeek = Boolean.parseBoolean(WeatherHelper.getSetting(this, "Settings.showWeek","true"));
		 notifyShow = Boolean.parseBoolean(WeatherHelper.getSetting(this, "Settings.notify","false"));
		 notifyIcon = Boolean.parseBoolean(WeatherHelper.getSetting(this,"Settings.notifyIcon", "true"));		

		findViewById(R.id.backIcon).setOnClickListener(this);
		findViewById(R.id.backBtn).setOnClickListener(this);
		 findViewById(R.id.tvTitle).setOnClickListener(this);
		 findViewById(R.id.setting_vote).setOnClickListener(this);
		 findViewById(R.id.setting_weixin).setOnClickListener(this);
		 findViewById(R.id.setting_buy).setOnClickListener(this);
		 findViewById(R.id.setting_help).setOnClickListener(this);

		 // Each row field must be assigned before its apply method or setter runs, since those
		 // write straight into the row.
		 updateFreqItem = (SettingItemView) findViewById(R.id.setting_update_freq);
		 updateFreqItem.setOnClickListener(this);
		 applyUpdateFreq(updateFreqIndex);
		 alphaItem = (SettingItemView) findViewById(R.id.setting_widget_bg_alpha);
		 alphaItem.setOnClickListener(this);
		 applyAlpha(alphaIndex);
		 showWeekItem = (SettingItemView) findViewById(R.id.setting_show_week);
		 showWeekItem.setOnClickListener(this);
		 showWeekItem.setChecked(showWeek);
		 showWeekItem.setSummary(showWeek ? "显示：周五":"显示：8月19");
		 notifyShowItem = (SettingItemView) findViewById(R.id.setting_notify_show);
		 notifyShowItem.setOnClickListener(this);
		 notifyShowItem.setChecked(notifyShow);
		 notifyShowItem.setSummary(notifyShow ? "在通知栏显示天气信息":"不显示通知栏");
		 notifyIconItem = (SettingItemView) findViewById(R.id.setting_notify_icon);
		 notifyIconItem.setOnClickListener(this);
		 notifyIconItem.setChecked(notifyIcon);
		 notifyIconItem.setSummary(notifyIcon ? "显示：天气图标" : "显示：温度值");
		 versionItem = (SettingItemView)findViewById(R.id.setting_version);
		 versionItem.setOnClickListener(this);
		 versionItem.setSummary("当前版本:" + WeatherHelper.getAppVersionName(this));
	 }

	 @Override
	 protected void onPause() {
		 super.onPause();
		 // 离开设置时通知所有插件按新设置重绘
		 sendBroadcast(new Intent("com.syvovan.iWeather.appWidget.SETTING_UPDATE"));
	 }

}
