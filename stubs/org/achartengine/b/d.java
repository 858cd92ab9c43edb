package org.achartengine.b;

/**
 * Stand-in for the chart library's series renderer (obfuscated name b.d):
 * how one series is drawn.
 */
public class d {
	public int color;
	public float lineWidth = 1f;
	public float valueTextSize = 10f;
	public float pointRadius = 3f;

	/** Sets the colour. */
	public void a(int color) {
		this.color = color;
	}

	/** Sets the text size of the values shown at the points. */
	public void a(float size) {
		this.valueTextSize = size;
	}

	/** Sets the line width. */
	public void b(float width) {
		this.lineWidth = width;
	}

	/** Sets the radius of the point circles. */
	public void c(float radius) {
		this.pointRadius = radius;
	}
}
