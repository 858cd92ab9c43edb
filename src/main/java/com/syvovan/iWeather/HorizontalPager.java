package com.syvovan.iWeather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/** SKELETON */
public class HorizontalPager extends ViewGroup {
	public HorizontalPager(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setPageListener(PageListener l) {}
	public void showPage(int index) {}
	public void setCurrentPage(int index) {}
	public boolean isFirstPage() { return true; }
	public boolean isLastPage() { return true; }
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {}
}
