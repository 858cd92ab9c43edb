/*
 * Holds one key and value split from a single colon-separated string.
 */
package com.syvovan.iWeather.bean;

public final class KeyValuePair {
	
	public String key;
	public String value;
	
	public final void parse(String sourceString){
		String[] pair = sourceString.split(":");
		key = pair[0]; value = pair[1];
	}
}
