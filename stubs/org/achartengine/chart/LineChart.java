package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/**
 * Stand-in for the chart library's line chart: draws each series as a
 * polyline with its values, and the x labels below.
 */
public class LineChart {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;

	public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/** Draws the chart into a w x h area of the canvas. */
	void draw(Canvas canvas, int w, int h) {
		float label = renderer.labelTextSize;
		float left = label, right = w - label, top = label * 1.5f, bottom = h - label * 2;
		double xMax = renderer.xMax > 0 ? renderer.xMax : 1;
		double yMin = renderer.yMin;
		double yRange = renderer.yMax > yMin ? renderer.yMax - yMin : 1;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);

		// Every series shows its values here, unlike AChartEngine, which draws them only when
		// chart values are switched on; axes, grid, legend and title are not drawn.
		for (int i = 0; i < dataset.series.size() && i < renderer.renderers.size(); i++) {
			XYSeries series = dataset.series.get(i);
			XYSeriesRenderer r = renderer.renderers.get(i);
			paint.setColor(r.color);
			paint.setStrokeWidth(r.lineWidth);
			paint.setTextSize(r.valueTextSize);
			int n = series.points.size();
			float[] xs = new float[n];
			float[] ys = new float[n];
			Path path = new Path();
			for (int p = 0; p < n; p++) {
				double[] pt = series.points.get(p);
				xs[p] = left + (float) (pt[0] / xMax) * (right - left);
				ys[p] = bottom - (float) ((pt[1] - yMin) / yRange) * (bottom - top);
				if (p == 0) {
					path.moveTo(xs[p], ys[p]);
				} else {
					path.lineTo(xs[p], ys[p]);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
			for (int p = 0; p < n; p++) {
				double v = series.points.get(p)[1];
				String text = v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
				canvas.drawCircle(xs[p], ys[p], r.pointRadius, paint);
				canvas.drawText(text, xs[p], ys[p] - r.pointRadius - r.valueTextSize / 3, paint);
			}
		}

		paint.setColor(Color.LTGRAY);
		paint.setTextSize(label);
		paint.setTextAlign(renderer.labelAlign);
		for (Map.Entry<Double, String> e : renderer.xLabels.entrySet()) {
			float x = left + (float) (e.getKey() / xMax) * (right - left);
			canvas.drawText(e.getValue(), x, h - label / 2, paint);
		}
	}
}
