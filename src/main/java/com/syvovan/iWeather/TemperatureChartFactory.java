/*
 * Builds a line chart of daily high and low temperatures. Values are plotted at x = 1..n, and the
 * y range is padded around the extremes. Sizes scale with the saved screen density. Depending on
 * the Settings.showWeek setting, the x labels show either weekdays or dates counted from dateStr.
 */
package com.syvovan.iWeather;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.syvovan.iWeather.util.WeatherHelper;

import org.achartengine.chart.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 绘制气温走势图。
 */
public final class TemperatureChartFactory {

	/**
	 * 绘制气温走势图。 
	 * @param context	上下文
	 * @param width	宽度
	 * @param height 高度
	 * @param highs	高温
	 * @param lows	低温
	 * @param dateStr	日期
	 * @return	气温走势图
	 */
	public static GraphicalView createTemperatureChart(Context context,
			int width, int height, int[] highs, int[] lows, String dateStr) {

		// Puts temperature data into the datasets
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// Point i sits at x = i + 1, and lows is read at the same indexes, so it needs at least as
		// many entries as highs.
		final int len = highs.length;
		int[] xValues = new int[len];
		for (int i = 0; i < len; i++) {
			xValues[i] = i + 1;
		}

		// create a new series of data
		XYSeries hSeries = new XYSeries("High");
		XYSeries lSeries = new XYSeries("Low");
		for (int i = 0; i < len; i++) {
			hSeries.add(xValues[i], highs[i]);
			lSeries.add(xValues[i], lows[i]);
		}
		dataset.addSeries(hSeries);
		dataset.addSeries(lSeries);

		// 求取最高气温、最低气温。
		int hMax = -100;
		int lMin = 100;
		// This scan reads exactly six entries, so both arrays need at least six. The -100 and 100
		// starting values are replaced by the first entries.
		for (int i = 0; i < 6; i++) {
			if (highs[i] > hMax) {
				hMax = highs[i];
			}
			if (lows[i] < lMin) {
				lMin = lows[i];
			}
		}

		// This adds three degrees of margin. For example, highs peaking at 30 and lows bottoming
		// at 18 give a y axis from 15 to 33.
		hMax += 3;
		lMin -= 3;

		// this part is used to render the temperature line
		int[] colors = { Color.YELLOW,
				context.getResources().getColor(R.color.dark_blue_color) };
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		String densityString = WeatherHelper.getSetting(context, "density", "1");
		float density = Float.parseFloat(densityString);

		renderer.setTextSize(12.0f * density);
		renderer.setLabelsTextSize(12.0f * density);
		renderer.setPointSize(3.0f * density);
		int length = colors.length;

		// One renderer is added per color, in series order: yellow for High and dark blue for Low.
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setLineWidth(4.0f * density);
			r.setChartValuesTextSize(14.0f * density);
			r.setPointRadius(2.0f * density);
			renderer.addSeriesRenderer(r);
		}

		renderer.l();
		// The x axis runs to len + 1 so the last point is not on the edge, and the empty labels at
		// 0 and 7 leave both ends blank.
		renderer.setXAxisMax(len + 1);
		renderer.setYAxisMin(lMin);
		renderer.setYAxisMax(hMax);
		renderer.addXTextLabel(0.0, "");

		if (Boolean.parseBoolean(WeatherHelper.getSetting(context,
				"Settings.showWeek", "true"))) {
			// Labels 1 to 6 show day offsets 0 to 5 from dateStr.
			for (int i = 1; i < 7; i++) {
				renderer.addXTextLabel(i, WeatherHelper.formatDateOffset("EE", dateStr, i - 1));
			}
		} else {
			for (int i = 1; i < 7; i++) {
				renderer.addXTextLabel(i, WeatherHelper.formatDateOffset("M月dd", dateStr, i - 1));
			}
		}

		renderer.addXTextLabel(7.0, "");
		renderer.e();
		renderer.n();
		renderer.setXLabelsAlign(Paint.Align.CENTER);

		// Creating the chart
		if (dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
			throw new IllegalArgumentException("Dataset and renderer should be "
					+ "not null and should have the same number of series");
		}
		LineChart lineChart = new LineChart(dataset, renderer);

		GraphicalView view = new GraphicalView(context, lineChart, width,
				height);

		return view;
	}

}
