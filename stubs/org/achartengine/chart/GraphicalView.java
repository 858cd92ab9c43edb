package org.achartengine.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Stand-in for the chart library's chart view: a View of a fixed size that
 * draws a line chart.
 */
public class GraphicalView extends View {
	private final LineChart chart;
	private final int chartWidth;
	private final int chartHeight;

	public GraphicalView(Context context, LineChart chart, int width, int height) {
		super(context);
		this.chart = chart;
		this.chartWidth = width;
		this.chartHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores both specs; AChartEngine's view takes whatever size its layout gives.
		setMeasuredDimension(chartWidth, chartHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		chart.draw(canvas, getWidth(), getHeight());
	}
}
