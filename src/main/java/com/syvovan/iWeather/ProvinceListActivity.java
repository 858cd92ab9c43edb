package com.syvovan.iWeather;

import android.app.Activity;

/** SKELETON */
public class ProvinceListActivity extends Activity {
}
