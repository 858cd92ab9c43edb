package com.orm.androrm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ORM's filter: a list of "field equals value" conditions,
 * joined with AND.
 */
public class Filter {
	final List<String[]> conditions = new ArrayList<String[]>();

	public Filter is(String field, String value) {
		conditions.add(new String[] { field, value });
		return this;
	}
}
