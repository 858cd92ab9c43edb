package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the chart library's multiple-series renderer: axis ranges, x
 * labels, text sizes and one {@link XYSeriesRenderer} per series. The
 * no-argument switches e(), l() and n() are only recorded.
 */
public class XYMultipleSeriesRenderer {
	public float textSize = 10f;
	public float labelTextSize = 10f;
	public float pointSize = 3f;
	public final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	public double xMax;
	public double yMin;
	public double yMax;
	public final Map<Double, String> xLabels = new TreeMap<Double, String>();
	public Paint.Align labelAlign = Paint.Align.CENTER;
	public boolean switchE;
	public boolean switchL;
	public boolean switchN;

	/** Sets the label text size. */
	public void setLabelsTextSize(float size) {
		labelTextSize = size;
	}

	/** Adds a series renderer. */
	public void addSeriesRenderer(XYSeriesRenderer r) {
		renderers.add(r);
	}

	/** Sets the largest x shown. */
	public void setXAxisMax(double x) {
		xMax = x;
	}

	/** Adds a text label on the x axis at x. */
	public void addXTextLabel(double x, String text) {
		xLabels.put(x, text);
	}

	/** Sets the alignment of the x labels. */
	public void setXLabelsAlign(Paint.Align align) {
		labelAlign = align;
	}

	/** Sets the text size. */
	public void setTextSize(float size) {
		textSize = size;
	}

	/** Sets the smallest y shown. */
	public void setYAxisMin(double y) {
		yMin = y;
	}

	/** Sets the point size. */
	public void setPointSize(float size) {
		pointSize = size;
	}

	/** Sets the largest y shown. */
	public void setYAxisMax(double y) {
		yMax = y;
	}

	/** Returns the number of series renderers. */
	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public void e() {
		switchE = true;
	}

	public void l() {
		switchL = true;
	}

	public void n() {
		switchN = true;
	}
}
