/*
 * Reads the whole city file once in onCreate, then reuses one list view for two steps: the first
 * tap swaps the province list for that province's cities, and the second ends the activity with
 * the result. Leaving with back sets no result, so the caller gets RESULT_CANCELED.
 */
package com.syvovan.iWeather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovan.iWeather.appWidget.CitysWeatherWidgetProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * City picker: the provinces of assets/citys.txt (lines "province,code,city"), then the cities
 * of the chosen province. Returns the city's code and name. Started with an app widget id, it is
 * the 2x1 widget's configure screen and also saves the code for that widget.
 */
public class ProvinceListActivity extends Activity implements AdapterView.OnItemClickListener {
	ListView listView;
	TextView titleView;
	/**
	 * Each entry is a split line: [0] province, [1] code, [2] city name.
	 */
	ArrayList<String[]> citys = new ArrayList<String[]>();
	/**
	 * Provinces in the order they first appear in the file, without duplicates.
	 */
	ArrayList<String> provinces = new ArrayList<String>();
	/**
	 * The cities of the chosen province, or null while the provinces are shown.
	 */
	ArrayList<String[]> shownCitys;
	/**
	 * INVALID_APPWIDGET_ID when started as a plain picker.
	 */
	int appWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province_list);
		titleView = (TextView) findViewById(R.id.provinceTitle);
		listView = (ListView) findViewById(R.id.provinceList);
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open(
					"citys.txt"), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String[] city = line.split(",");
				citys.add(city);
				if (!provinces.contains(city[0]))
					provinces.add(city[0]);
			}
			in.close();
		} catch (Exception e) {
			// A read failure keeps whatever lines were read before it, possibly none.
			e.printStackTrace();
		}
		titleView.setText("选择省份");
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, provinces));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (shownCitys == null) {
			String province = provinces.get(position);
			shownCitys = new ArrayList<String[]>();
			ArrayList<String> names = new ArrayList<String>();
			for (String[] city : citys) {
				if (city[0].equals(province)) {
					shownCitys.add(city);
					names.add(city[2]);
				}
			}
			titleView.setText(province + " - 选择城市");
			listView.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, names));
			return;
		}
		// Here position indexes shownCitys, because names was built from it in the same order.
		String code = shownCitys.get(position)[1];
		Intent data = new Intent();
		data.putExtra("CountyTown.code", code);
		data.putExtra("CountyTown.Name", shownCitys.get(position)[2]);
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// CitysWeatherService reads the widget's city under its id.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(String.valueOf(appWidgetId), code).commit();
			// The update goes only to this widget's id, so other widgets are not refreshed.
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			update.setComponent(new ComponentName(this, CitysWeatherWidgetProvider.class));
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			sendBroadcast(update);
			// The widget id goes back in the result, as AppWidgetManager's configure contract
			// expects alongside RESULT_OK.
			data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
