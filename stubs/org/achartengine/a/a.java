package org.achartengine.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's dataset (obfuscated name a.a): a list of
 * series.
 */
public class a {
	public final List<b> series = new ArrayList<b>();

	/** Adds a series. */
	public void a(b s) {
		series.add(s);
	}

	/** Returns the number of series. */
	public int a() {
		return series.size();
	}
}
