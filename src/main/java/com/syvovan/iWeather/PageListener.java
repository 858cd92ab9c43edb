/*
 * HorizontalPager calls updateDots with the already clamped index on every showPage.
 */
package com.syvovan.iWeather;

/**
 * Told by HorizontalPager which page is shown.
 */
public interface PageListener {
	void updateDots(int index);
}
