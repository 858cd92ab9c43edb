/*
 * Caches a city row's two TextViews in the row's tag so recycled rows skip findViewById.
 */
package com.syvovan.iWeather.adapter;

import android.widget.TextView;

final class CityViewHolder
  {
    TextView nameView;
    TextView zipcodeView;
  }
