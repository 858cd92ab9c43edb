/*
 * Holds the row's summary and check views, looked up once inflation ends, and passes text and
 * checked state to them.
 */
package com.syvovan.iWeather;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the settings screen: its title, summary and (for the switches) check mark are
 * declared inside it in activity_setting.xml.
 */
public class SettingItemView extends LinearLayout {
	private TextView summary;
	private CheckBox check;

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These are null until inflation finishes, and a row without R.id.check keeps check null,
		// so setChecked may only be called on switch rows.
		summary = (TextView) findViewById(R.id.summary);
		check = (CheckBox) findViewById(R.id.check);
	}

	public void setSummary(String s) {
		summary.setText(s);
	}

	public void setChecked(boolean b) {
		check.setChecked(b);
	}
}
