/*
 * Binds a list of KeyValuePair cities to rows that show each city's value, using one of two row
 * layouts chosen at construction. Rows are recycled through a CityViewHolder kept in each view's
 * tag, so id lookups happen only when a row is first inflated.
 */
package com.syvovan.iWeather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvovan.iWeather.R;
import com.syvovan.iWeather.bean.KeyValuePair;

import java.util.ArrayList;

public final class CityListAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	private ArrayList cities;
	private boolean navMode;

	public CityListAdapter(Context context, ArrayList citys) {
		super(context, R.layout.view_city_list_row, citys);
		this.cities = citys;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The byte flag's value is never read; calling this constructor at all is what switches to the
	 * navigation row layout.
	 */
	public CityListAdapter(Context context, ArrayList citys, byte flag) {
		super(context, R.layout.nav_city_list_row, citys);
		this.cities = citys;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.navMode = true;
	}

	public final View getView(int index, View view, ViewGroup parent) {
		CityViewHolder viewHolder;
		if (view == null) {
			view = this.inflater.inflate(this.navMode ? R.layout.nav_city_list_row: R.layout.view_city_list_row, null);
			viewHolder = new CityViewHolder();
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.zipcodeView = (TextView) view.findViewById(R.id.zipcode);
			view.setTag(viewHolder);
		} else {
			viewHolder = (CityViewHolder) view.getTag();
		}
		// Items are cast to KeyValuePair, so the raw list must hold only that type.
		KeyValuePair city = (KeyValuePair) this.cities.get(index);
		viewHolder.nameView.setText(city.value);
		return view;
	}
}
