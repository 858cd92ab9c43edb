package org.achartengine.renderer;

/**
 * Stand-in for the chart library's series renderer: how one series is drawn.
 */
public class XYSeriesRenderer {
	public int color;
	public float lineWidth = 1f;
	public float valueTextSize = 10f;
	public float pointRadius = 3f;

	/** Sets the colour. */
	public void setColor(int color) {
		this.color = color;
	}

	/** Sets the text size of the values shown at the points. */
	public void setChartValuesTextSize(float size) {
		this.valueTextSize = size;
	}

	/** Sets the line width. */
	public void setLineWidth(float width) {
		this.lineWidth = width;
	}

	/** Sets the radius of the point circles. */
	public void setPointRadius(float radius) {
		this.pointRadius = radius;
	}
}
