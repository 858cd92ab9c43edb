package org.achartengine.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's series (obfuscated name a.b): a title and
 * a list of x/y points.
 */
public class b {
	public final String title;
	public final List<double[]> points = new ArrayList<double[]>();

	public b(String title) {
		this.title = title;
	}

	/** Adds the point (x, y). */
	public void a(double x, double y) {
		points.add(new double[] { x, y });
	}
}
