package com.orm.androrm.field;

/**
 * Stand-in for the ORM's text field: holds one string value of a model,
 * stored in a TEXT column named after the field.
 */
public class CharField {
	private String value;

	public CharField() {
	}

	public void set(String value) {
		this.value = value;
	}

	/** Returns the value, or null when it was never set. */
	@Override
	public String toString() {
		return value;
	}
}
